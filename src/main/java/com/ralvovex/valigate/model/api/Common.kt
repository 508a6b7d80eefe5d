/*
 * Shares a lenient Json decoder and builds data URIs: toBase64 compresses the bitmap, then
 * toDataBase64 prefixes the image type to unwrapped Base64 text.
 */
package com.ralvovex.valigate.model.api

import android.graphics.Bitmap
import android.util.Base64
import com.ralvovex.valigate.model.image.compressToBytes
import kotlinx.serialization.json.Json

internal val json by lazy {
    Json {
        // Unknown JSON keys are skipped rather than failing decoding.
        ignoreUnknownKeys = true
    }
}


internal fun Bitmap.toBase64(
    format: Bitmap.CompressFormat,
    quality: Int = 100
): String {
    val bytes = this.compressToBytes(format, quality)

    return bytes.toDataBase64(format)
}

/**
 * PNG yields "data:image/png;base64,...", JPEG uses "jpg", and any other format throws.
 */
internal fun ByteArray.toDataBase64(format: Bitmap.CompressFormat): String {
    return "data:image/${
        when (format) {
            Bitmap.CompressFormat.PNG -> "png"
            Bitmap.CompressFormat.JPEG -> "jpg"
            else -> throw IllegalStateException("format $format not supported")
        }
    };base64," + Base64.encodeToString(this, Base64.NO_WRAP)
}
