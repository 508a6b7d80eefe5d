/*
 * Turns the inner finder frame from the configuration into an InnerFrameShape, or null when it
 * cannot be drawn. After the size and sub-path list are checked, each sub path goes through
 * toPathShape, which asks PathParser for a validated path and for draw options that default to
 * white at width 3f. Sub paths that fail are dropped, and the frame is kept as long as at least
 * one remains.
 */
package com.ralvovex.valigate.model.configuration

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.IntSize

import com.ralvovex.valigate.model.valigate.ValigateConfiguration.UiRelated.FinderInnerFrame
import com.ralvovex.valigate.model.valigate.ValigateConfiguration.UiRelated.FinderInnerFrame.SubPath
import com.ralvovex.valigate.ui.scan.InnerFrameShape

import timber.log.Timber

object InnerFrameParser {

    private const val errorPrefix = "inner frame: "
    private val defaultColor = Color.White
    private const val defaultStrokeWidth = 3f

    fun parseInnerFrame(frame: FinderInnerFrame): InnerFrameShape? {
        if (frame.size?.width == null || frame.size?.height == null || frame.subPaths == null) {
            Timber.w("${errorPrefix}width and height must not be null and one valid sub path must be present, was: $frame")
            return null
        }
        val pathSize = IntSize(width = frame.size?.width!!, height = frame.size?.height!!)
        val scale = PathParser.scale(size = frame.size, errorPrefix = errorPrefix)
        // with(path) supplies the SubPath that toPathShape needs as its context parameter, and sub
        // paths whose path fails validation come back null and are skipped.
        val paths = frame.subPaths?.mapIndexedNotNull { index, path ->
            with(path) { toPathShape(index) }
        }

        // This also catches a subPaths list that is present but empty, which gets past the null
        // check above.
        if (paths.isNullOrEmpty()) {
            Timber.w("${errorPrefix}No valid paths found")
            return null
        }

        return InnerFrameShape(
            paths = paths,
            pathSize = pathSize,
            scale = scale
        )
    }

    context(path:SubPath)
    private fun toPathShape(index: Int, prefix: String = errorPrefix): InnerFrameShape.PathShape? {
        // For index 2 this gives "inner frame: subpath[2]: ", so every warning names the sub path
        // that failed.
        val errorInfo = "${prefix}subpath[${index}]: "
        return PathParser
            .path(
                rawPath = path.path,
                errorPrefix = errorInfo
            )?.let {
                InnerFrameShape.PathShape(
                    path = it,
                    options = PathParser.drawOptions(
                        options = path.options,
                        defaultBrush = SolidColor(defaultColor),
                        defaultWidth = defaultStrokeWidth,
                        errorPrefix = errorInfo
                    )
                )
            }
    }
}
