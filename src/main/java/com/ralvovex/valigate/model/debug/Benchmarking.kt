package com.ralvovex.valigate.model.debug

/**
 * Wall-clock milliseconds, so intervals shift if the system clock changes.
 */
const val isConfigLoadBenchmarkEnabled = false

fun currentTime(): Long {
    return System.currentTimeMillis()
}

fun logBenchConfigLoad(message: String, timer: BenchTimer) {
}
