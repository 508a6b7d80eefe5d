/*
 * Tracks location through the Play services fused provider and stores the last location of each
 * callback batch until stop removes the callback and clears it.
 */
package com.ralvovex.valigate.model.location

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

@SuppressLint("MissingPermission")
class FusedLocationService(context: Context) : LocationService {
    private val client = LocationServices.getFusedLocationProviderClient(context)
    override var latestLocation: android.location.Location? = null
    private val locationListener = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            latestLocation = result.lastLocation
        }
    }

    override fun start() {
        // Requests updates at a 1000 ms interval, much faster than the framework service's 60000
        // ms; nothing here checks the permission, so callers must have it granted first.
        client.requestLocationUpdates(
            LocationRequest.Builder(
                1000L
            ).build(),
            locationListener,
            null,
        )
    }

    override fun stop() {
        client.removeLocationUpdates(locationListener)
        latestLocation = null
    }

}
