package com.ralvovex.valigate

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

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
