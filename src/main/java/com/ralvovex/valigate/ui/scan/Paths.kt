/*
 * Path helpers that copy, offset, rescale and parse Compose paths.
 */
package com.ralvovex.valigate.ui.scan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

import timber.log.Timber

fun Path.copy(): Path = Path().apply {
    addPath(this@copy)
}

fun createPathFrom(path: Path, offset: Offset): Path = Path().apply {
    addPath(path, offset)
}

/**
 * This copies the path before transforming it, so the receiver stays unchanged; it scales by
 * target over source size, then offsets. Example: size 100x100 into a rect at (10,20) sized 200x50
 * scales by (2, 0.5), so point (50,50) lands at (110,45).
 */
fun Path.intoRect(size: Size, targetRect: Rect): Path =
    createPathFrom(
        this.copy().apply {
            transform(Matrix().apply {
                scale(
                    targetRect.width / size.width,
                    targetRect.height / size.height,
                )
            })
        },
        targetRect.topLeft,
    )

/**
 * Any exception from parsing is logged with the raw string, and null is returned instead.
 */
internal fun parseRawPath(rawPathString: String): Path? = try {
    PathParser().parsePathString(rawPathString).toPath()
} catch (e: Exception) {
    Timber.e(e, "could not parse path: $rawPathString")
    null
}
