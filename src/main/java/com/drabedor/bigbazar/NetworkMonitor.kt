/*
 * Reports whether the device has an internet-capable active network, and forwards default-network
 * arrivals and losses to the two lambdas it is given. start registers the one callback object and
 * stop unregisters that same object, so stop must follow a start; unregistering a callback that is
 * not registered throws.
 */
package com.drabedor.bigbazar

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** Tells whether the device is online and reports when the default network comes or goes. */
class NetworkMonitor(
    context: Context,
    private val onAvailable: () -> Unit,
    private val onLost: () -> Unit
) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = this@NetworkMonitor.onAvailable()

        override fun onLost(network: Network) = this@NetworkMonitor.onLost()
    }

    fun start() = connectivityManager.registerDefaultNetworkCallback(callback)

    fun stop() = connectivityManager.unregisterNetworkCallback(callback)

    companion object {
        // False when there is no active network or it has no capabilities; having
        // NET_CAPABILITY_INTERNET does not mean the network was validated.
        fun isOnline(context: Context): Boolean {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }
}
