/*
 * Shared helpers that turn raw strings and numbers from the configuration into Compose drawing
 * values for the finder frame parsers. Each helper takes an error prefix from its caller and logs
 * a warning with it whenever input is missing or invalid. path and color return null so the caller
 * can reject the element. scale, stroke, blend mode and brush fall back to defaults and always
 * return a value. drawOptions combines the brush, stroke and blend mode helpers into one
 * DrawOptions, and debugPrintExampleJson serialises the built-in default overlay as a sample
 * configuration.
 */
package com.ralvovex.valigate.model.configuration

import android.graphics.Color as AndroidColor
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.isSupported
import androidx.compose.ui.graphics.toArgb

import com.ralvovex.valigate.model.api.json
import com.ralvovex.valigate.model.valigate.ValigateConfiguration
import com.ralvovex.valigate.model.valigate.ValigateConfiguration.UiRelated.FinderInnerFrame
import com.ralvovex.valigate.model.valigate.ValigateConfiguration.UiRelated.FinderOuterFrame
import com.ralvovex.valigate.model.valigate.ValigateConfiguration.UiRelated.GuidanceMessageOptions
import com.ralvovex.valigate.model.valigate.ValigateConfiguration.UiRelated.PathRenderOptions
import com.ralvovex.valigate.model.valigate.ValigateConfiguration.UiRelated.PathSize
import com.ralvovex.valigate.ui.scan.DrawOptions
import com.ralvovex.valigate.ui.scan.ValidatedPath
import com.ralvovex.valigate.ui.scan.defaultInnerFrame
import com.ralvovex.valigate.ui.scan.defaultOuterFrame
import com.ralvovex.valigate.ui.scan.guidanceMessageShadow
import com.ralvovex.valigate.ui.scan.outerFrameOutlineEnd
import com.ralvovex.valigate.ui.scan.outerFrameOutlineStart

import timber.log.Timber

object PathParser {
    /**
     * These are the fallbacks used when a configured value is missing or unknown, and
     * defaultBlendMode is also used when the device cannot apply the requested mode.
     */
    private val defaultLineCap = StrokeCap.Round
    private val defaultLineJoin = StrokeJoin.Miter
    private val defaultBlendMode = BlendMode.SrcOver
    private const val defaultMiter = 4f

    /** Logs an example UI configuration as JSON, built from the default overlay values. */
    fun debugPrintExampleJson() {
        Timber.e(
            json.encodeToString(
                ValigateConfiguration.UiRelated.serializer(),
                ValigateConfiguration.UiRelated(
                    blackenAlpha = 0.8f,
                    scanBackgroundColor = "#444444",
                    finderInnerFrame = FinderInnerFrame(
                        size = PathSize(
                            width = defaultInnerFrame.pathSize.width,
                            height = defaultInnerFrame.pathSize.height,
                            scaleX = 1f,
                            scaleY = 1f
                        ),
                        subPaths = defaultInnerFrame.paths.map {
                            // Each default inner sub path is written with its raw path string and
                            // fixed white 3f options, not with the options of the default shape
                            // itself.
                            FinderInnerFrame.SubPath(
                                path = it.path.rawPath,
                                options = PathRenderOptions(
                                    colors = listOf(Color.White.colorHex()),
                                    strokeWidth = 3f,
                                    blendMode = "src_over",
                                    lineCap = "round",
                                    lineJoin = "round",
                                    lineMiter = 4f
                                )
                            )
                        }
                    ),
                    finderOuterFrame = FinderOuterFrame(
                        size = with(defaultOuterFrame) {
                            // The inner frame example writes a scale of 1f, while the outer frame
                            // example copies the default shape's x and y scale.
                            PathSize(
                                width = pathSize.width,
                                height = pathSize.height,
                                scaleX = scale.x,
                                scaleY = scale.y
                            )
                        },
                        path = defaultOuterFrame.path.rawPath,
                        highlight = PathRenderOptions(
                            colors = listOf(
                                outerFrameOutlineStart.colorHex(),
                                outerFrameOutlineEnd.colorHex()
                            ),
                            strokeWidth = 6f,
                            blendMode = "src_over",
                            lineCap = "round",
                            lineJoin = "miter",
                            lineMiter = 4f
                        )
                    ),
                    guidanceMessageOptions = GuidanceMessageOptions(
                        textColor = Color.White.colorHex(),
                        shadowColor = guidanceMessageShadow.colorHex()
                    )
                )
            )
        )
    }

    /**
     * Accepts the formats android.graphics.Color.parseColor understands, such as "#RRGGBB" or
     * "#AARRGGBB". The parse exception is caught, so a bad value only logs a warning and yields
     * null.
     */
    fun color(rawColor: String?, errorPrefix: String): Color? {
        if (rawColor == null) {
            Timber.w("${errorPrefix}color is null")
            return null
        }
        return try {
            Color(AndroidColor.parseColor(rawColor))
        } catch (e: Exception) {
            Timber.w(e, "${errorPrefix}could not parse color: $rawColor")
            null
        }
    }

    /**
     * Each of the three parts falls back on its own, so one bad field, such as an unknown blend
     * mode, does not throw away a valid stroke or valid colours. A null options object gives the
     * default brush and width with cap Round, join Miter, miter 4f and SrcOver.
     */
    fun drawOptions(
        options: PathRenderOptions?,
        errorPrefix: String,
        defaultBrush: Brush,
        defaultWidth: Float
    ): DrawOptions {
        val brush = brush(
            colors = options?.colors,
            defaultBrush = defaultBrush,
            errorPrefix = errorPrefix
        )
        val stroke = stroke(
            options = options,
            defaultWidth = defaultWidth,
            errorPrefix = errorPrefix
        )
        val blendMode = blendMode(
            rawBlendMode = options?.blendMode,
            errorPrefix = errorPrefix
        )
        return DrawOptions(
            stroke = stroke,
            brush = brush,
            blendMode = blendMode
        )
    }

    /**
     * Returns the path only when the string is present and ValidatedPath reports it valid. Callers
     * treat null as a reason to drop the frame or sub path.
     */
    fun path(rawPath: String?, errorPrefix: String): ValidatedPath? {
        if (rawPath == null) {
            Timber.w("${errorPrefix}path is null")
            return null
        }
        val validatedPath = ValidatedPath(rawPath)
        if (!validatedPath.isValid) {
            Timber.w("${errorPrefix}path is not valid, path: '$rawPath'")
            return null
        }
        return validatedPath
    }

    /**
     * Each axis is checked on its own, so a null scaleX with scaleY 2f gives Offset(1f, 2f).
     */
    fun scale(size: PathSize?, errorPrefix: String): Offset {
        val scaleX = parseScale(errorPrefix = errorPrefix, raw = size?.scaleX, name = "scaleX")
        val scaleY = parseScale(errorPrefix = errorPrefix, raw = size?.scaleY, name = "scaleY")
        return Offset(scaleX, scaleY)
    }

    /**
     * Zero passes the negative check and is returned unchanged. Only null and values below zero
     * become 1f, so -0.5f gives 1f.
     */
    private fun parseScale(errorPrefix: String, raw: Float?, name: String): Float {
        return if (raw == null) {
            Timber.w("$errorPrefix$name is null, using default scale 1f")
            1f
        } else if (raw < 0f) {
            Timber.w("$errorPrefix$name is negative: $raw, using default scale 1f")
            1f
        } else {
            raw
        }
    }

    private fun stroke(
        options: PathRenderOptions?,
        defaultWidth: Float,
        defaultMiter: Float = PathParser.defaultMiter,
        errorPrefix: String
    ): Stroke {
        // Width and miter are taken straight from the options when present and are not
        // range-checked, and only null triggers the defaults.
        val strokeWidth = options?.strokeWidth ?: run {
            Timber.w("${errorPrefix}stroke width is null, using default stroke width $defaultWidth")
            defaultWidth
        }
        val lineCap = options?.lineCap.toStrokeCap(errorPrefix)
        val lineJoin = options?.lineJoin.toStrokeJoin(errorPrefix)
        val miter = options?.lineMiter ?: run {
            Timber.w("${errorPrefix}line miter is null, using default line miter $defaultMiter")
            defaultMiter
        }
        return Stroke(width = strokeWidth, miter = miter, cap = lineCap, join = lineJoin)
    }

    /**
     * Matching is exact and case-sensitive, so "Round" and a null value both log a warning and
     * fall back to StrokeCap.Round.
     */
    private fun String?.toStrokeCap(errorPrefix: String) = when (this) {
        "round" -> StrokeCap.Round
        "butt" -> StrokeCap.Butt
        "square" -> StrokeCap.Square
        else -> {
            Timber.w("${errorPrefix}unknown stroke cap: $this, using default line cap $defaultLineCap")
            defaultLineCap
        }
    }

    /**
     * As in toStrokeCap, any other string or null falls back, here to StrokeJoin.Miter.
     */
    private fun String?.toStrokeJoin(errorPrefix: String) = when (this) {
        "round" -> StrokeJoin.Round
        "bevel" -> StrokeJoin.Bevel
        "miter" -> StrokeJoin.Miter
        else -> {
            Timber.w("${errorPrefix}unknown stroke join: $this, using default line join $defaultLineJoin")
            defaultLineJoin
        }
    }

    private fun blendMode(rawBlendMode: String?, errorPrefix: String): BlendMode {
        // This is a var because the support check below can replace the mapped mode afterwards.
        var blendMode = when (rawBlendMode) {
            "src_over" -> BlendMode.SrcOver
            "dst_over" -> BlendMode.DstOver
            "dst_out" -> BlendMode.DstOut
            "src_atop" -> BlendMode.SrcAtop
            "screen" -> BlendMode.Screen
            "overlay" -> BlendMode.Overlay
            "darken" -> BlendMode.Darken
            "lighten" -> BlendMode.Lighten
            "color_dodge" -> BlendMode.ColorDodge
            "color_burn" -> BlendMode.ColorBurn
            "hard_light" -> BlendMode.Hardlight
            "soft_light" -> BlendMode.Softlight
            "difference" -> BlendMode.Difference
            "exclusion" -> BlendMode.Exclusion
            "multiply" -> BlendMode.Multiply
            "hue" -> BlendMode.Hue
            "saturation" -> BlendMode.Saturation
            "color" -> BlendMode.Color
            "luminosity" -> BlendMode.Luminosity
            else -> {
                Timber.w("${errorPrefix}unknown blend mode: $rawBlendMode," +
                        " using default blend mode $defaultBlendMode")
                defaultBlendMode
            }
        }
        // This runs after the mapping, so even a recognised name such as "hue" is replaced by
        // SrcOver on a device where isSupported returns false for it.
        if (!blendMode.isSupported()) {
            Timber.w("${errorPrefix}blend mode $blendMode is not supported on this device," +
                    " using default blend mode $defaultBlendMode")
            blendMode = defaultBlendMode
        }
        return blendMode
    }

    /**
     * A null list, or a list in which every entry fails to parse, gives defaultBrush. One valid
     * colour gives a solid fill and two or more give a linear gradient. For ["#FF0000", "oops"]
     * the bad entry is dropped with a warning and the result is a SolidColor of the first entry.
     */
    private fun brush(colors: List<String>?, defaultBrush: Brush, errorPrefix: String): Brush {
        if (colors == null) {
            Timber.w("${errorPrefix}colors are null, using default brush $defaultBrush")
            return defaultBrush
        }
        // The index in the prefix is the entry's position in the original list, so skipped entries
        // keep their numbers in the logs, for example "outer frame:  color[1]: ".
        val parsedColors = colors.mapIndexedNotNull { index, color ->
            PathParser.color(rawColor = color, errorPrefix = errorPrefix + " color[${index}]: ")
        }
        if (parsedColors.isEmpty()) {
            Timber.w("${errorPrefix}no valid colors found, using default brush $defaultBrush")
            return defaultBrush
        }
        return if (parsedColors.size == 1) {
            SolidColor(parsedColors.first())
        } else {
            // This uses linearGradient's default start and end offsets, so the colours run
            // diagonally from the top-left to the bottom-right of the drawn area, unlike the
            // vertical default gradient of the outer frame.
            Brush.linearGradient(colors = parsedColors)
        }
    }

    /**
     * Produces the eight-digit #AARRGGBB form, such as "#ffffffff" for white, which color() can
     * parse back.
     */
    private fun Color.colorHex() = "#${toArgb().toHexString()}"
}
