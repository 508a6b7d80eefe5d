package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a document missing any key still decodes, and an absent key
 * reads the same as an explicit null.
 */
@Serializable
data class ValigateConfiguration(
    @SerialName("camera_related")
    val cameraRelated: CameraRelated? = null,
) {
    /**
     * Empty companion so extension functions can be called on the type name.
     */
    companion object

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

        @Serializable
        data class Optics(
            @SerialName("preview16to9_10mm_at_closest_focus")
            val preview16to910mmAtClosestFocus: Float? = null,
        )
        @Serializable
        data class Optics2(
            @SerialName("optimum_distance_mm")
            val optimumDistanceMm: Float? = null,
            @SerialName("use_optics2")
            val useOptics2: Int? = null,
        )
    }
}
