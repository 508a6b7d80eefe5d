/*
 * Tracks GPS fixes through the platform LocationManager and keeps only the most recent one in
 * latestLocation until stop clears it.
 */
package com.ralvovex.valigate.model.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat

@SuppressLint("MissingPermission")
class FrameworkLocationService(context: Context) : LocationService {
    /**
     * Construction throws if the system returns no LocationManager.
     */
    private val locationManager: LocationManager =
        ContextCompat.getSystemService(context, LocationManager::class.java)!!
    override var latestLocation: android.location.Location? = null
    private val locationListener = LocationListenerCompat {
        latestLocation = it
    }

    override fun start() {
        // Asks for fixes at a 60000 ms interval, delivered on the main thread; nothing here checks
        // the permission, so callers must have fine location granted first.
        LocationManagerCompat.requestLocationUpdates(
            locationManager,
            LocationManager.GPS_PROVIDER,
            LocationRequestCompat.Builder(
                60000L
            ).build(),
            locationListener,
            Looper.getMainLooper(),
        )
    }

    override fun stop() {
        LocationManagerCompat.removeUpdates(locationManager, locationListener)
        latestLocation = null
    }

}
