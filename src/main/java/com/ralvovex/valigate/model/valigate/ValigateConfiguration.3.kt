package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Valigate configuration
 */
@Serializable
class ValigateConfiguration private constructor() {
    /**
     * Every field defaults to null, so JSON lacking any key still decodes; keys are the snake_case
     * names from SerialName.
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
     * Without SerialName, JSON keys must match the Kotlin property names exactly, such as
     * physicalCameraId.
     */
    @Serializable
    data class CameraRelated(
        val desiredResolution: Float? = null,
        val optics: Optics? = null,
        val optics2: Optics2? = null,
        val previewResolution: String? = null,
        val logicalCameraId: String? = null,
        val physicalCameraId: String? = null,
        val forceCameraId: Boolean? = null,
    ) {
        companion object
    }

    companion object
}
