/*
 * Writes camera metadata for each frame to the reader as named float inputs; the first setValues
 * after construction or reset fixes the start time that in_dateNow counts from.
 */
package com.ralvovex.valigate.model.valigate

import com.ralvovex.valigate.model.image.ImageMetaData

class ValigateInputSetter(
    private val inputSetter: ValigateReader.InputSetter
) {
    private var startTime: Long? = null
    /**
     * Returns the stored start, or stores this timestamp on first call: start 1000 then 1250 gives
     * in_dateNow 250.
     */
    private fun getStartTime(timestamp: Long): Long =
        startTime ?: timestamp.also { this.startTime = timestamp }

    fun reset() {
        inputSetter.setFloat("Initialized", 0.0f)
        startTime = null
    }

    fun setValues(
        currentTime: Long,
        metaData: ImageMetaData,
        estimatedBarcodePixelSize: Float
    ) {
        val startTime = getStartTime(currentTime)
        inputSetter.setFloat("in_zoomFactor", metaData.zoom)
        inputSetter.setFloat("in_torchEnabled", when (metaData.isTorchEnabled) {
            true -> 1.0f
            else -> 0.0f
        })
        inputSetter.setFloat("in_dateNow", (currentTime - startTime).toFloat())
        inputSetter.setFloat("in_lensFocusDistance", metaData.lensPosition ?: 0.0f)
        inputSetter.setFloat("in_ISO", metaData.iso?.toFloat() ?: 0.0f)
        inputSetter.setFloat("in_ExposureTime", metaData.exposureTime?.toFloat() ?: 0.0f)
        // Zoom 2.0 and an estimate of 40 gives 80.
        inputSetter.setFloat("Barcode_Size_opt_pix", metaData.zoom * estimatedBarcodePixelSize)
    }
}
