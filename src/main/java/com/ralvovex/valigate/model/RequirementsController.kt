/*
 * Works out which of camera permission, location permission and location services are still
 * missing, and asks the system for one of them at a time. The two location items count only when
 * the current configuration requires location. Permission requests use request code 2 and settings
 * screens use request code 1, so the calling activity tells their results apart by these codes.
 * When opening settings, the location settings screen is tried first, with the general settings
 * screen as a fallback.
 */
package com.ralvovex.valigate.model

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.model.configuration.ConfigurationRepository
import timber.log.Timber

class RequirementsController(private val context: Context) {
    enum class Requirement {
        CAMERA, LOCATION, LOCATION_SETTINGS
    }

    private fun isLocationRequired(): Boolean {
        // Reads the configuration's current value on every call, so a configuration change takes
        // effect at the next check.
        return ConfigurationRepository.configuration.value.isLocationRequired()
    }

    private fun requestPermission(activity: Activity, permission: String) {
        // request code 2 marks permission requests
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(permission),
            2
        )
    }

    /**
     * Returns false when no activity handles the action, after logging the error and passing it to
     * the app-wide exception handler.
     */
    private fun tryNavigateToSettings(activity: Activity, action: String): Boolean {
        try {
            val intent = Intent(action)
            // request code 1 marks settings navigation
            activity.startActivityForResult(intent, 1)
            return true
        } catch (error: ActivityNotFoundException) {
            Timber.e(error, "unable to navigate to settings $action")
            Valigate.settings.exceptionHandler.invoke(error)
            return false
        }
    }

    /**
     * Results keep the order camera, location, location settings. For example, with camera granted
     * and location not required, the list is empty.
     */
    fun getMissingRequirements(): List<Requirement> {
        return listOfNotNull(
            Requirement.CAMERA.takeUnless {
                context.isCameraPermissionGranted()
            },
            Requirement.LOCATION.takeIf {
                isLocationRequired() && !context.isLocationPermissionGranted()
            },
            Requirement.LOCATION_SETTINGS.takeIf {
                isLocationRequired() && !context.isLocationSettingsEnabled()
            }
        )
    }

    fun request(activity: Activity, requirement: Requirement) {
        when (requirement) {
            Requirement.CAMERA -> {
                requestPermission(activity, Manifest.permission.CAMERA)
            }
            Requirement.LOCATION -> {
                requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            }
            Requirement.LOCATION_SETTINGS -> {
                // Actions are tried in order and stop after the first success. If both fail,
                // nothing opens, and each failure has already been reported by
                // tryNavigateToSettings.
                var wasNavigated = false

                listOf(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                    Settings.ACTION_SETTINGS
                ).forEach {
                    if (!wasNavigated) {
                        wasNavigated = tryNavigateToSettings(activity, it)
                    }
                }
            }
        }
    }
}

const val CAMERA_PERMISSION = android.Manifest.permission.CAMERA
const val LOCATION_PERMISSION = android.Manifest.permission.ACCESS_FINE_LOCATION

fun Context.isCameraPermissionGranted(): Boolean = isPermissionGranted(CAMERA_PERMISSION)

fun Context.isLocationPermissionGranted(): Boolean = isPermissionGranted(LOCATION_PERMISSION)

/**
 * From API 28 the LocationManager flag is used, and a missing manager counts as disabled.
 */
fun Context.isLocationSettingsEnabled(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val manager = ContextCompat.getSystemService(this, LocationManager::class.java)
        manager?.isLocationEnabled ?: false
    } else {
        isLocationEnabledPre28(this)
    }
}

fun Context.isPermissionGranted(permission: String) = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

// Before API 28 the location state is read from the secure "location_mode" setting
@Suppress("DEPRECATION")
private fun isLocationEnabledPre28(context: Context) = try {
    // Any mode other than off counts as enabled.
    Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
} catch (ex: SettingNotFoundException) {
    // A missing setting counts as location disabled.
    false
}
