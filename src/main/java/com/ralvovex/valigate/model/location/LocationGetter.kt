/*
 * Fetches a single cached position on demand without starting continuous updates. It returns null
 * when permission is missing, when no fix is known or when any call throws. With Play services it
 * waits on the fused client's last-location task; otherwise it reads the platform GPS provider's
 * last known location.
 */
package com.ralvovex.valigate.model.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.ralvovex.valigate.model.location.Location.Companion.toLocation
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object LocationGetter {
    @SuppressLint("MissingPermission")
    suspend fun getLocation(context: Context): Location? {
        if (!LocationController.isPermissionGranted(context)) return null
        return try {
            val location =
                if (!LocationController.isGoogleAvailable(context)) {
                    ContextCompat.getSystemService(context, LocationManager::class.java)
                        ?.getLastKnownLocation(
                            LocationManager.GPS_PROVIDER
                        )
                } else {
                    // Suspends until the task completes; a failed task resumes with null, so the
                    // caller gets null rather than an exception.
                    suspendCoroutine<android.location.Location?> {
                        val task = LocationServices.getFusedLocationProviderClient(context)
                            .lastLocation

                        task.addOnFailureListener { _ ->
                            it.resume(null)
                        }

                        task.addOnSuccessListener { location ->
                            it.resume(location)
                        }
                    }
                }
            location?.toLocation()
        } catch (e: Exception) {
            // Errors are logged and swallowed, so callers see the same null as for an unknown
            // location.
            Timber.w(e, "error getting location")
            null
        }

    }
}
