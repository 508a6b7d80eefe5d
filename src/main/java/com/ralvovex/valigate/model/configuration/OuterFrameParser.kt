/*
 * Converts the outer finder frame from the configuration into an OuterFrameShape, or returns null
 * when its size or path is missing or the path fails validation. Stroke, colour and blend settings
 * never cause a rejection, because PathParser puts in a 6f stroke and the two-colour vertical
 * gradient below for anything missing or invalid.
 */
package com.ralvovex.valigate.model.configuration

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize

import com.ralvovex.valigate.model.valigate.ValigateConfiguration.UiRelated.FinderOuterFrame
import com.ralvovex.valigate.ui.scan.OuterFrameShape

import timber.log.Timber

object OuterFrameParser {

    private val defaultBrush = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF00FFC2),
            Color(0xFF00D1FF)
        )
    )
    private const val defaultStrokeWidth = 6f
    private const val errorPrefix = "outer frame: "

    fun parseOuterFrame(frame: FinderOuterFrame): OuterFrameShape? {
        if (frame.size?.width == null || frame.size?.height == null || frame.path == null) {
            Timber.w("${errorPrefix}path, width and height must not be null, was: $frame")
            return null
        }
        val height = frame.size?.height!!
        val width = frame.size?.width!!
        val drawingPathSize = IntSize(width = width, height = height)
        // The path is parsed before the scale and draw options, so an invalid path returns null
        // without logging warnings about the other settings.
        val path = PathParser.path(rawPath = frame.path, errorPrefix = errorPrefix) ?: return null
        val scale = PathParser.scale(size = frame.size, errorPrefix = errorPrefix)
        val drawOptions = PathParser.drawOptions(
            options = frame.highlight,
            defaultBrush = defaultBrush,
            defaultWidth = defaultStrokeWidth,
            errorPrefix = errorPrefix
        )
        return OuterFrameShape(
            path = path,
            pathSize = drawingPathSize,
            scale = scale,
            highlightOptions = drawOptions
        )
    }
}
