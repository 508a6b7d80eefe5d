/*
 * Copies the first plane of a camera Image into a tightly packed GrayscaleImage and reuses byte
 * arrays across frames. convert reads the plane buffer and strips per-row padding when the row
 * stride exceeds the pixel data. Returned images keep references to the reused arrays, so a
 * frame's bytes are overwritten by the next convert of the same size.
 */
package com.ralvovex.valigate.model.image

import android.media.Image
import android.util.Size

class YuvConverter {

    private val plainByteArrayAllocator = ByteArrayAllocator()
    private val byteArrayAllocator = ByteArrayAllocator()

    private fun toImage(data: ByteArray, timestamp: Long, size: Size): GrayscaleImage {
        return GrayscaleImage(
            data = data,
            size = size,
            timestamp = timestamp,
        )
    }

    fun convert(image: Image, timestamp: Long): GrayscaleImage {
        val plane = image.planes[0]
        val size = Size(
            image.width,
            image.height,
        )
        val rowStride: Int = plane.rowStride
        val pixelStride: Int = plane.pixelStride

        // These are the padding bytes per row. The last row has none, so the source length
        // subtracts them once. Example: width 640, rowStride 704, pixelStride 1, height 480 gives
        // 64 padding bytes and a source of 704*480-64 = 337856 bytes.
        val notUsedBytes = rowStride - pixelStride * size.width

        val src = plainByteArrayAllocator.getArray(rowStride * size.height - notUsedBytes)
        // Reads from the buffer's current position and throws BufferUnderflowException if fewer
        // bytes remain than the array holds.
        plane.buffer.get(src)

        if (notUsedBytes == 0) {
            //directly use data in the plane
            return toImage(
                data = src,
                timestamp = timestamp,
                size = size,
            )
        }

        //remove unwanted data in the plane
        val dst = byteArrayAllocator.getArray(size.length())

        for (i in 0 until size.height) {
            // Source rows start every width+padding bytes, which equals rowStride when pixelStride
            // is 1.
            val srcOffset = i * (size.width + notUsedBytes)
            val dstOffset = i * size.width
            System.arraycopy(src, srcOffset, dst, dstOffset, size.width)
        }

        return toImage(
            data = dst,
            timestamp = timestamp,
            size = size,
        )
    }

    class ByteArrayAllocator {
        private var array: ByteArray = byteArrayOf()

        fun getArray(size: Int): ByteArray {
            // A new array is allocated only when the requested length changes, so consecutive
            // frames of one size share the same array.
            if (array.size != size) {
                array = ByteArray(size)
            }
            return array
        }
    }
}
