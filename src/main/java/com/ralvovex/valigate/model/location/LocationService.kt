/*
 * Contract for a backend that fills latestLocation between start and stop.
 */
package com.ralvovex.valigate.model.location

interface LocationService {
    val latestLocation: android.location.Location?
    fun start()
    fun stop()
}
