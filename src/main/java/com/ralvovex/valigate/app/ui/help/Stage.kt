/*
 * Splits the animation into consecutive frame ranges, each beginning where the last ends.
 */
package com.ralvovex.valigate.app.ui.help

internal enum class Stage(val frameStart: Int, val frameEnd: Int) {
    STAGE_0(0, 50),
    STAGE_1(50, 206),
    STAGE_2(206, 450)
}
