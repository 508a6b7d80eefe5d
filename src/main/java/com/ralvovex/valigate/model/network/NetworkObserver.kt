/*
 * Reports to a callback whether the active network has both the internet and validated
 * capabilities. startObserving registers for networks with those capabilities and checks once
 * right away. Later available, lost or unavailable events each re-check the active network rather
 * than the event's network, and each check reports, even when the value is unchanged.
 */
package com.ralvovex.valigate.model.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest

import androidx.core.content.getSystemService

class NetworkObserver(
    context: Context,
    private val onNetworkAvailabilityChanged: (Boolean) -> Unit,
) {
    // Assumed available until the first check has run
    var isNetworkAvailable: Boolean = true
        private set

    private val connectivityManager = context.getSystemService<ConnectivityManager>()!!
    /**
     * The same instance must reach unregisterNetworkCallback, so it is kept in a field.
     */
    private val networkCallback = NetworkCallback()

    private fun checkActiveNetwork() {
        isNetworkAvailable = with(Networks) { connectivityManager.isActiveNetworkAvailable() }
        onNetworkAvailabilityChanged(isNetworkAvailable)
    }

    private fun networkRequest(): NetworkRequest {
        val builder = NetworkRequest.Builder()
        Networks.requiredCapabilities.forEach(builder::addCapability)
        return builder.build()
    }

    fun startObserving() {
        connectivityManager.registerNetworkCallback(networkRequest(), networkCallback)
        // Runs after registering, so the first state is reported even if no event arrives.
        checkActiveNetwork()
    }

    fun stopObserving() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    inner class NetworkCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = checkActiveNetwork()
        override fun onLost(network: Network) = checkActiveNetwork()
        override fun onUnavailable() = checkActiveNetwork()
    }
}
