/*
 * A frame made of several separately styled paths that share one pathSize coordinate space and one
 * scale.
 */
package com.ralvovex.valigate.ui.scan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.IntSize

data class InnerFrameShape(
    val paths: List<PathShape>,
    val pathSize: IntSize,
    val scale: Offset = Offset(1f, 1f),
) {
    data class PathShape(
        val path: ValidatedPath,
        val options: DrawOptions = DrawOptions(),
    ) {
        /**
         * Delegates to the wrapped ValidatedPath, so callers get a Compose Path without touching
         * it directly.
         */
        fun path(): Path = path.path()
    }
}
