package com.ralvovex.valigate.model.camera

import android.util.Size
import com.ralvovex.valigate.model.image.length

/**
 * A preview resolution as the configuration names it; [select] picks the size to use from the sizes
 * a camera offers.
 */
sealed class Resolution {
    /**
     * Returns the size to use among [sizes], or null when none fits.
     */
    abstract fun select(sizes: List<Size>): Size?

    /** The largest size. */
    data object Max : Resolution() {
        override fun select(sizes: List<Size>) = sizes.maxByOrNull { it.length() }
    }

    /** The largest size up to HD (1280x720, either way round). */
    data object MaxHd : Resolution() {
        override fun select(sizes: List<Size>) = sizes
            .filter { maxOf(it.width, it.height) <= 1280 && minOf(it.width, it.height) <= 720 }
            .maxByOrNull { it.length() }
    }

    /** The largest size of at most [pixels] pixels. */
    data class MaxBelow(val pixels: Long) : Resolution() {
        override fun select(sizes: List<Size>) = sizes
            .filter { it.length() <= pixels }
            .maxByOrNull { it.length() }
    }

    /** Exactly [size], whether the camera lists it or not. */
    data class Absolute(val size: Size) : Resolution() {
        override fun select(sizes: List<Size>) = size
    }
}
