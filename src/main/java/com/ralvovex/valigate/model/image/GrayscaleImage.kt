/*
 * Holds one byte per pixel for a frame, together with its size and capture time. At construction
 * it checks that the byte count equals width times height, unless validation is turned off.
 */
package com.ralvovex.valigate.model.image

import android.util.Size

class GrayscaleImage(
    val data: ByteArray,
    val size: Size,
    val timestamp: Long = System.currentTimeMillis(),
    isValidating: Boolean = true,
) {
    private companion object {

        private const val ERROR_INVALID_DATA = "the supplied grayscale image data does not correspond with the specified size of %s, was: %s"

        private fun errorInvalidData(size: Size, data: ByteArray): Nothing {
            error(
                String.format(
                    ERROR_INVALID_DATA,
                    size.length(),
                    data.size,
                )
            )
        }
    }

    init {
        // For example, a 640x480 size needs exactly 307200 bytes; any other length throws
        // IllegalStateException through error.
        if (isValidating &&
            data.size != size.length()
        ) {
            errorInvalidData(
                size = size,
                data = data,
            )
        }
    }
}
