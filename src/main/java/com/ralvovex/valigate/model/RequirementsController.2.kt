package com.ralvovex.valigate.model

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.provider.Settings.SettingNotFoundException

import androidx.core.content.ContextCompat

const val CAMERA_PERMISSION = android.Manifest.permission.CAMERA
const val LOCATION_PERMISSION = android.Manifest.permission.ACCESS_FINE_LOCATION

fun Context.isCameraPermissionGranted(): Boolean = isPermissionGranted(CAMERA_PERMISSION)

fun Context.isLocationPermissionGranted(): Boolean = isPermissionGranted(LOCATION_PERMISSION)

fun Context.isLocationSettingsEnabled(): Boolean {
    // LocationManager.isLocationEnabled exists only from API 28, so older versions read the secure
    // location mode instead.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val manager = ContextCompat.getSystemService(this, LocationManager::class.java)
        // A missing location service counts as disabled instead of throwing.
        manager?.isLocationEnabled ?: false
    } else {
        isLocationEnabledPre28(this)
    }
}

/**
 * Only an exact PERMISSION_GRANTED counts; any other result is false.
 */
fun Context.isPermissionGranted(permission: String) = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

// Before API 28 the location state is read from the secure "location_mode" setting
@Suppress("DEPRECATION")
private fun isLocationEnabledPre28(context: Context) = try {
    Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF
} catch (ex: SettingNotFoundException) {
    // An absent location_mode setting is reported as location off.
    false
}
