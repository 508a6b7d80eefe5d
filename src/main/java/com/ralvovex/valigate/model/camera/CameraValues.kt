/*
 * Groups the zoom limit with the nullable focal lengths and sensor size.
 */
package com.ralvovex.valigate.model.camera

import android.util.SizeF

data class CameraValues(
    val lensInfoAvailableFocalLengths: List<Float>?,
    val sensorInfoPhysicalSize: SizeF?,
    val maxZoom: Float,
)
