/*
 * Models the configuration JSON for kotlinx.serialization as a tree of nested sections under
 * ValigateConfiguration, beside top-level constants. Any section can be null, so code reading a
 * setting must handle null at every level, from the section down to the field. The model classes
 * never reference the constants; any fallback from a null field to a constant happens in the code
 * that reads them. The empty companion objects give extension functions a receiver on the type
 * itself.
 */
package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both defaults share one value, so a name equal to one equals the other too.
 */
const val DEFAULT_MODE_NAME = "DEFAULT"
const val DEFAULT_PRODUCT_NAME = "DEFAULT"

/**
 * Being const, these values are copied into calling code at compile time, so a change needs that
 * code rebuilt.
 */
const val DEFAULT_PREVIEW_RESOLUTION = "max_hd"
/**
 * Default endpoints for verify, report, promo and promo assets; ApiEndpoints also has login and
 * promo feedback keys with no constant here.
 */
const val DEFAULT_VERIFY_API = "https://api.example/3PQ6/api/valigate/v1/verify"
const val DEFAULT_REPORT_API = "https://api.example/3PQ6/api/v3/report/"
const val DEFAULT_PROMO_API = "https://api.example/3PQ6/api/crm_buttons/enabled/"
const val DEFAULT_PROMO_ASSETS_API = "https://api.example/"
/**
 * Timeouts are in milliseconds and typed Double to match configApiTimeoutInMs and
 * verifyApiTimeoutInMs; 5_000.0 is five seconds.
 */
const val DEFAULT_HYBRID_VERIFY_API_TIMEOUT_MS = 5_000.0
const val DEFAULT_HYBRID_CONFIG_API_TIMEOUT_MS = 5_000.0

/**
 * Valigate configuration: the plugin's settings, made of optional sections, each left out or null
 * when not set. Every field defaults to null, so JSON lacking any key still decodes; keys are the
 * snake_case names from SerialName, so renaming a Kotlin property keeps the format.
 */
@Serializable
data class ValigateConfiguration(
    @SerialName("api_endpoints") val apiEndpoints: ApiEndpoints? = null,
    @SerialName("camera_related") val cameraRelated: CameraRelated? = null,
    @SerialName("dev_options") val devOptions: DevOptions? = null,
    @SerialName("name") val name: String? = null,
    @SerialName("parsing_result") val parsingResult: ParsingResult? = null,
    @SerialName("program_behavior_related") val programBehaviorRelated: ProgramBehaviorRelated? = null,
    @SerialName("ui_related") val uiRelated: UiRelated? = null,
    @SerialName("reader_config") val readerConfig: ReaderConfig? = null,
    @SerialName("capability") val capability: Capability? = null,
    @SerialName("target_short_side") val iOSTargetShortSide: Int? = null,
) {
    /**
     * Empty companion: lets other code declare functions such as
     * ValigateConfiguration.Companion.x() by extension.
     */
    companion object

    /**
     * Each endpoint is a plain string; decoding does not check that it is a valid address.
     */
    @Serializable
    data class ApiEndpoints(
        @SerialName("login_api") val loginApi: String? = null,
        @SerialName("promo_api") val promoApi: String? = null,
        @SerialName("promo_assets_api") val promoAssetsApi: String? = null,
        @SerialName("promo_feedback_api") val promoFeedbackApi: String? = null,
        @SerialName("report_api") val reportApi: String? = null,
        @SerialName("verify_api") val verifyApi: String? = null,
    ) {
        companion object
    }

    /**
     * optics and optics2 have no SerialName, so their keys are the property names as written; the
     * other keys are snake_case.
     */
    @Serializable
    data class CameraRelated(
        @SerialName("desired_resolution")
        val desiredResolution: Float? = null,
        val optics: Optics? = null,
        val optics2: Optics2? = null,
        @SerialName("preview_resolution")
        val previewResolution: String? = null,
        @SerialName("logical_camera_id")
        val logicalCameraId: String? = null,
        @SerialName("physical_camera_id")
        val physicalCameraId: String? = null,
        @SerialName("force_camera_id")
        val forceCameraId: Boolean? = null,
    ) {
        companion object

        /**
         * The JSON key must match preview16to9_10mm_at_closest_focus exactly; the Kotlin property
         * name only drops the underscores.
         */
        @Serializable
        data class Optics(
            @SerialName("preview16to9_10mm_at_closest_focus")
            val preview16to910mmAtClosestFocus: Float? = null,
        )
        /**
         * useOptics2 is an Int, not a Boolean, so the JSON needs a number there; a true or false
         * literal does not decode into it.
         */
        @Serializable
        data class Optics2(
            @SerialName("optimum_distance_mm")
            val optimumDistanceMm: Float? = null,
            @SerialName("use_optics2")
            val useOptics2: Int? = null,
        )
    }

    /**
     * Both flags are nullable, so an absent key stays null rather than false; readers choose what
     * null means.
     */
    @Serializable
    data class DevOptions(
        @SerialName("debug_dialog")
        val debugDialog: Boolean? = null,
        @SerialName("debug_suppress_result_dialogs")
        val debugSuppressResultDialogs: Boolean? = null,
    )

    /**
     * Names of the active mode and product, each null when its key is absent.
     */
    @Serializable
    data class ParsingResult(
        @SerialName("active_mode_name") val activeModeName: String? = null,
        @SerialName("active_product_name") val activeProductName: String? = null,
    )

    /**
     * Its only key, level, has no SerialName and is read under that name as a Float.
     */
    @Serializable
    data class Capability(
        val level: Float? = null,
    )

    // Optional behaviour settings and how they are named when serialized.
    @Serializable
    data class ProgramBehaviorRelated(
        @SerialName("is_gps_required_android")
        val isGpsRequired: Boolean? = null,
        @SerialName("show_try_anyway_popup")
        val showTryAnywayPopup: Boolean? = null,
        @SerialName("connectivity_mode")
        val connectivityMode: String? = null,
        @SerialName("config_api_timeout_ms")
        val configApiTimeoutInMs: Double? = null,
        @SerialName("verify_api_timeout_ms")
        val verifyApiTimeoutInMs: Double? = null,
        @SerialName("get_more_heading_visible")
        val isPromoButtonsHeaderVisible: Boolean? = null,
    )

    /**
     * The key ValigateReader is PascalCase, unlike the snake_case keys elsewhere, and must appear
     * in the JSON exactly so.
     */
    @Serializable
    data class ReaderConfig(
        @SerialName("ValigateReader")
        val valigateReader: ValigateReader? = null,
    )
    {
        /**
         * QR code size in millimetres as a Float; null when qr_size_mm is absent.
         */
        @Serializable
        data class ValigateReader(
            @SerialName("qr_size_mm")
            val qrSizeInMm: Float? = null,
        )
    }

    /**
     * Object containing UI-related settings. A missing "paths" key decodes to null, not an empty
     * map.
     */
    @Serializable
    data class UiRelated(
        @SerialName("open_result_info_section")
        val openResultInfoSection: Boolean? = null,
        @SerialName("blacken_alpha")
        val blackenAlpha: Float? = null,
        @SerialName("scan_background_color")
        val scanBackgroundColor: String? = null,
        @SerialName("finder_inner_frame")
        val finderInnerFrame: FinderInnerFrame? = null,
        @SerialName("finder_outer_frame")
        val finderOuterFrame: FinderOuterFrame? = null,
        @SerialName("guidance_message_options")
        val guidanceMessageOptions: GuidanceMessageOptions? = null,
        @SerialName("promo_buttons_color_palette")
        val promoButtonsColorPalette: List<String>? = null,
        val paths: HashMap<String, PathSize>? = null,
    ) {
        // region FinderInnerFrame
        @Serializable
        data class FinderInnerFrame(
            val size: PathSize? = null,
            @SerialName("sub_paths")
            val subPaths: List<SubPath>? = null
        ) {
            /**
             * One drawable piece of the inner frame: a path string and how to render it, both
             * optional, so a decoded entry may carry neither.
             */
            @Serializable
            data class SubPath(
                val path: String? = null,
                val options: PathRenderOptions? = null
            )
        }

        // endregion

        /**
         * Data  class containing UI-related settings for the finder outer frame
         *
         */
        @Serializable
        data class FinderOuterFrame(
            /**
             * Size of the outline
             *
             */
            @SerialName(value = "size")
            val size: PathSize? = null,
            /**
             * Path of the outline
             *
             */
            @SerialName(value = "path")
            val path: String? = null,
            /**
             * Rendering options of the highlight
             *
             */
            @SerialName(value = "highlight")
            val highlight: PathRenderOptions? = null,
        )

        /**
         * Object containing UI-related settings for the guidance message
         *
         */
        @Serializable
        data class GuidanceMessageOptions(
            /**
             * Text color of guidance message
             *
             */
            @SerialName(value = "text_color")
            val textColor: String? = null,
            /**
             * Shadow color of the guidance message
             *
             */
            @SerialName(value = "shadow_color")
            val shadowColor: String? = null,
            /**
             * Relative position of the guidance message
             *
             */
            @SerialName(value = "vertical_bias")
            val verticalBias: Float? = null,
        )

        // How paths are drawn: colors, stroke width, blend mode, line caps, joins and miter limit.
        @Serializable
        data class PathRenderOptions(
            val colors: List<String>? = null,
            @SerialName("stroke_width") val strokeWidth: Float? = null,
            @SerialName("blend_mode") val blendMode: String? = null,
            @SerialName("line_cap") val lineCap: String? = null,
            @SerialName("line_join") val lineJoin: String? = null,
            @SerialName("line_miter") val lineMiter: Float? = null,
        )

        // Optional size and scale of a path; every value may be left out.
        @Serializable
        data class PathSize(
            val width: Int? = null,
            val height: Int? = null,
            @SerialName("scale_x") val scaleX: Float? = null,
            @SerialName("scale_y") val scaleY: Float? = null,
        )
    }
}
