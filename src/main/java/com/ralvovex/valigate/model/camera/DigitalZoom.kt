package com.ralvovex.valigate.model.camera

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics

/**
 * Digital zoom of a camera: the centred crop of the sensor's active array for a zoom factor.
 */
class DigitalZoom(characteristics: CameraCharacteristics) {
    private val activeArray: Rect = characteristics.getSensorArraySize()

    private val maxZoom: Float = characteristics.getCameraValues().maxZoom

    /**
     * The crop region for [zoom], kept between no zoom and the camera's largest digital zoom.
     */
    fun get(zoom: Float): Rect {
        val factor = zoom.coerceIn(1f, maxOf(1f, maxZoom))
        val width = (activeArray.width() / factor).toInt()
        val height = (activeArray.height() / factor).toInt()
        val left = activeArray.left + (activeArray.width() - width) / 2
        val top = activeArray.top + (activeArray.height() - height) / 2
        return Rect(left, top, left + width, top + height)
    }
}
