/*
 * Picks one location backend once, at construction: the fused provider if Play services report
 * success, otherwise platform GPS if the device has it, otherwise none. It then forwards start,
 * stop and latestLocation to that backend. With no backend, every call does nothing and
 * latestLocation stays null.
 */
package com.ralvovex.valigate.model.location

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class LocationController(
    private val context: Context,
) {
    // Prefer the fused provider when Play services are present, otherwise fall back to plain GPS
    private val service = if (isGoogleAvailable(context)) {
        FusedLocationService(context)
    } else if (hasLocationFeature(context)) {
        FrameworkLocationService(context)
    } else {
        null
    }

    val latestLocation: android.location.Location?
        get() = service?.latestLocation

    fun start() {
        if (!isPermissionGranted(context)) return
        // Stopping first means a repeated start begins from a fresh registration, with
        // latestLocation reset to null.
        service?.stop()
        service?.start()
    }

    fun stop() {
        service?.stop()
    }

    companion object {
        fun isGoogleAvailable(context: Context) = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        fun hasLocationFeature(context: Context) =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)

        fun isPermissionGranted(context: Context) =
            ContextCompat.checkSelfPermission(
                context,
                ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

}
