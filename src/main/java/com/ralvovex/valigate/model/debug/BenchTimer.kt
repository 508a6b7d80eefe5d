/*
 * Measures elapsed milliseconds from construction, or from the last reset, using currentTime.
 */
package com.ralvovex.valigate.model.debug

class BenchTimer {
    private var startTime = currentTime()

    fun reset() {
        startTime = currentTime()
    }

    fun stop(): Long {
        return currentTime() - startTime
    }
}
