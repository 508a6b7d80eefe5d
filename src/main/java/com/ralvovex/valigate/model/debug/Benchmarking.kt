/*
 * Supplies the millisecond wall-clock time that BenchTimer reads.
 */
package com.ralvovex.valigate.model.debug

const val isConfigLoadBenchmarkEnabled = false

fun currentTime(): Long {
    return System.currentTimeMillis()
}

fun logBenchConfigLoad(message: String, timer: BenchTimer) {
}
