/*
 * Bundles the stroke, brush and blend mode for one drawn path, defaulting to a plain Stroke, solid
 * white and DrawScope's blend mode.
 */
package com.ralvovex.valigate.ui.scan

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

data class DrawOptions(
    val stroke: Stroke = Stroke(),
    val brush: Brush = SolidColor(Color.White),
    val blendMode: BlendMode = DrawScope.DefaultBlendMode,
)
