/*
 * Bitmap helpers that encode a bitmap to an in-memory byte array and read its dimensions as a
 * Size.
 */
package com.ralvovex.valigate.model.image

import android.graphics.Bitmap
import android.util.Size
import java.io.ByteArrayOutputStream

/**
 * quality goes to Bitmap.compress, which expects 0 to 100 and ignores it for lossless formats such
 * as PNG.
 */
fun Bitmap.compressToBytes(
    format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
    quality: Int,
) = ByteArrayOutputStream()
    .use {
        compress(format, quality, it)
        it.toByteArray()
    }

val Bitmap.size: Size
    get() = Size(
        width,
        height,
    )
