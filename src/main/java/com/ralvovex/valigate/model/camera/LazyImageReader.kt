package com.ralvovex.valigate.model.camera

import android.graphics.ImageFormat
import android.media.ImageReader
import android.os.Handler
import android.util.Size

/**
 * Creates the YUV_420_888 [ImageReader] for the preview frames on the first [get], and hands each
 * new image to [onImageAvailable] on the handler [handler] gives.
 */
class LazyImageReader(
    private val onImageAvailable: (ImageReader) -> Unit,
    private val handler: () -> Handler,
) {
    private var reader: ImageReader? = null

    /**
     * The reader, created for [size] if there is none yet.
     */
    fun get(size: Size): ImageReader = reader ?: ImageReader
        .newInstance(size.width, size.height, ImageFormat.YUV_420_888, MAX_IMAGES)
        .also {
            it.setOnImageAvailableListener(onImageAvailable, handler())
            reader = it
        }

    /**
     * The reader; throws IllegalStateException when [get] has not created one.
     */
    fun require(): ImageReader = checkNotNull(reader) { "no image reader, call get first" }

    /**
     * Closes the reader; the next [get] creates a new one.
     */
    fun close() {
        reader?.close()
        reader = null
    }

    private companion object {
        const val MAX_IMAGES = 2
    }
}
