package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Has no properties of its own; it only groups the nested types.
 */
@Serializable
class ValigateConfiguration {

/**
 * Every field defaults to null, so JSON missing any key still decodes; null means "not supplied".
 * Keys match the snake_case SerialName, not the property name.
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
) {
    // region FinderInnerFrame
    @Serializable
    data class FinderInnerFrame(
        val size: PathSize? = null,
        @SerialName("sub_paths")
        val subPaths: List<SubPath>? = null
    ) {
        /**
         * Both fields are optional, so an empty object decodes as SubPath(null, null).
         */
        @Serializable
        data class SubPath(
            val path: String? = null,
            val options: PathRenderOptions? = null
        )
    }

    // endregion

}
}
