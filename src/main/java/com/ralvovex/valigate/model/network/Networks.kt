/*
 * Checks that the active network has every capability in requiredCapabilities, the same list
 * NetworkObserver puts in its request.
 */
package com.ralvovex.valigate.model.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.core.content.getSystemService

object Networks {
    fun isActiveNetworkAvailable(context: Context) =
        context.getSystemService<ConnectivityManager>()!!.isActiveNetworkAvailable()

    /**
     * Member extension, reachable as with(Networks) { ... } from other code.
     */
    fun ConnectivityManager.isActiveNetworkAvailable() =
        isActiveNetworkAvailable(getNetworkCapabilities(activeNetwork))

    private fun isActiveNetworkAvailable(networkCapabilities: NetworkCapabilities?): Boolean {
        return when (networkCapabilities) {
            // No active network, or no capabilities for it, counts as unavailable.
            null -> false
            else -> requiredCapabilities.all(networkCapabilities::hasCapability)
        }
    }

    val requiredCapabilities = arrayOf(
        NetworkCapabilities.NET_CAPABILITY_INTERNET,
        NetworkCapabilities.NET_CAPABILITY_VALIDATED
    )
}
