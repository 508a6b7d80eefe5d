/*
 * Turns a resolution setting string into a Resolution. It checks, in order, the fixed keywords,
 * then the "max_below…mp" and "max_below…px" patterns, and finally falls back to an explicit
 * width-by-height size.
 */
package com.ralvovex.valigate.model.configuration

import android.util.Size
import com.ralvovex.valigate.model.camera.Resolution

object ResolutionParser {

    /**
     * These regexes can read the constants declared below them because const vals are inlined at
     * compile time.
     */
    private val regexMaxBelowMp = RESOLUTION_MAX_BELOW_MP.toRegex()
    private val regexMaxBelowPx = RESOLUTION_MAX_BELOW_PX.toRegex()

    private const val RESOLUTION_MAX = "max"
    private const val RESOLUTION_MAX_HD = "max_hd"
    private const val RESOLUTION_MAX_BELOW_HD = "max_below_hd"
    /**
     * The match with `matches` must cover the whole string, so "max_below2mp_x" does not count as
     * a megapixel limit.
     */
    private const val RESOLUTION_MAX_BELOW_MP = "max_below(\\d+\\.?\\d*)mp$"
    private const val RESOLUTION_MAX_BELOW_PX = "max_below(\\d+\\.?\\d*)px$"

    fun parseResolution(rawResolution: String): Resolution {
        return when {
            rawResolution == RESOLUTION_MAX -> Resolution.Max
            rawResolution == RESOLUTION_MAX_HD -> Resolution.MaxHd
            // 1280 × 720 gives a pixel-count ceiling of 921_600.
            rawResolution == RESOLUTION_MAX_BELOW_HD -> Resolution.MaxBelow(1280 * 720)
            rawResolution matches regexMaxBelowMp -> {
                val rawMax = regexMaxBelowMp.findFirst(rawResolution)
                // Megapixels become a pixel count, so "max_below2.5mp" gives 2.5 × 1_000_000 =
                // 2_500_000.
                val max = (rawMax.toDouble() * 1_000_000).toLong()
                Resolution.MaxBelow(max)
            }
            rawResolution matches regexMaxBelowPx -> {
                val max = regexMaxBelowPx.findFirst(rawResolution).toLong()
                Resolution.MaxBelow(max)
            }
            else -> {
                // Any string that matches no keyword or pattern must follow Size.parseSize's "WxH"
                // form, such as "1920x1080". Otherwise parseSize throws NumberFormatException.
                val size = Size.parseSize(rawResolution)
                Resolution.Absolute(size)
            }
        }
    }

    /**
     * This is called only after `matches` has succeeded, so both the find result and capture group
     * 1 are non-null.
     */
    private fun Regex.findFirst(string: String) = find(string)!!.groups[1]!!.value
}
