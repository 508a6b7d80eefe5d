package com.ralvovex.valigate.model

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.model.configuration.ConfigurationRepository
import timber.log.Timber

class RequirementsController(private val context: Context) {
    enum class Requirement {
        CAMERA, LOCATION, LOCATION_SETTINGS
    }

    private fun isLocationRequired(): Boolean {
        return ConfigurationRepository.configuration.value.isLocationRequired
    }

    private fun requestPermission(activity: Activity, permission: String) {
        // request code 2 marks permission requests
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(permission),
            2
        )
    }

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
     * Camera is always checked. Both location entries are listed only when the current
     * configuration requires location. The result order is camera, location, location settings.
     */
    fun getMissingRequirements(): List<Requirement> {
        return listOfNotNull(
            Requirement.CAMERA.takeUnless {
                isCameraPermissionGranted(context)
            },
            Requirement.LOCATION.takeIf {
                isLocationRequired() && !isLocationPermissionGranted(context)
            },
            Requirement.LOCATION_SETTINGS.takeIf {
                isLocationRequired() && !isLocationSettingsEnabled(context)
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
                // Tries the location settings screen first and falls back to the general settings
                // screen. Once one opens, the other is skipped. If both fail, nothing opens.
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
