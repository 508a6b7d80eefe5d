package com.ralvovex.valigate

import android.util.Size
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ralvovex.valigate.model.camera.CameraController
import com.ralvovex.valigate.model.camera.CameraValues
import com.ralvovex.valigate.model.image.ImageMetaData

/**
 * A grayscale frame (one byte per pixel, white background) holding a QR code of [text] in its
 * middle, or no code when [text] is null.
 */
fun qrFrame(text: String?, width: Int = 640, height: Int = 480): ByteArray {
    val frame = ByteArray(width * height) { 0xFF.toByte() }
    if (text != null) {
        val size = minOf(width, height) * 2 / 3
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val left = (width - size) / 2
        val top = (height - size) / 2
        for (y in 0 until size) for (x in 0 until size) {
            if (code[x, y]) frame[(top + y) * width + left + x] = 0
        }
    }
    return frame
}

/** The metadata of a 640×480 frame from the back camera "0", unzoomed, without a location. */
val frameMetaData = ImageMetaData(
    size = Size(640, 480),
    zoom = 1f,
    location = null,
    cameraIdsConfig = CameraController.CameraIdsConfig("0"),
    cameraValues = CameraValues(null, null, 1f),
    cameraSetupResult = CameraController.CameraSetupResult.DEFAULT_CAMERA_CHOSEN,
)
