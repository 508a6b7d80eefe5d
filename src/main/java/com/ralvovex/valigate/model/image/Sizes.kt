/*
 * Size helpers for pixel count, width/height swap, scaling and conversion to a rectangle at the
 * origin.
 */
package com.ralvovex.valigate.model.image

import android.graphics.RectF
import android.util.Size

fun Size.length() = width * height

fun Size.swap() = Size(
    height,
    width,
)

/**
 * Truncates toward zero, so 101x51 scaled by 0.5 gives 50x25.
 */
operator fun Size.times(double: Double) = Size(
    (width * double).toInt(),
    (height * double).toInt(),
)

fun Size.toRectF() = RectF(
    0f,
    0f,
    width.toFloat(),
    height.toFloat(),
)
