/*
 * Describes one camera's reported properties as decoded from JSON, mapping snake_case keys to
 * Kotlin names through SerialName. The id, resolution, zoom and hardware level keys must be
 * present, while the lens and sensor fields fall back to null when their keys are missing.
 */
package com.ralvovex.valigate.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CameraApiValues(
    val id: String,
    @SerialName("yuv_resolution") val yuvResolution: List<String>,
    @SerialName("max_zoom") val maxZoom: Float,
    @SerialName("hardware_level") val hardwareLevel: String,
    @SerialName("lens_info_focus_distance_calibration") val lensInfoFocusDistanceCalibration: Int? = null,
    @SerialName("lens_info_minimum_focus_distance") val lensInfoMinimumFocusDistance: Float? = null,
    @SerialName("lens_info_hyperfocal_distance") val lensInfoHyperfocalDistance: Float? = null,
    @SerialName("lens_info_available_focal_lengths") val lensInfoAvailableFocalLengths: List<Float>? = null,
    @SerialName("sensor_info_physical_size") val sensorInfoPhysicalSize: Map<String, Float>? = null,
)
