/*
 * One outline path with its coordinate size, scale and highlight styling.
 */
package com.ralvovex.valigate.ui.scan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

data class OuterFrameShape(
    val path: ValidatedPath,
    val pathSize: IntSize,
    val scale: Offset = Offset(1f, 1f),
    val highlightOptions: DrawOptions,
)
