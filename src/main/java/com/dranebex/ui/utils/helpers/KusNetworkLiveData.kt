package com.dranebex.ui.utils.helpers

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData

/**
 * Whether the device has a network connection: the current state when first observed, then each
 * change while observed.
 */
class KusNetworkLiveData(private val connectivityManager: ConnectivityManager) : LiveData<Boolean>() {
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // postValue, because network callbacks arrive off the main thread.
        override fun onAvailable(network: Network) = postValue(true)

        // Losing one network may leave another connected, so the state is read again instead of
        // set to false.
        override fun onLost(network: Network) = postValue(isConnected())
    }

    /**
     * Posts the current state and listens for changes.
     */
    override fun onActive() {
        // Posted before registering, so a new observer gets a value even if no callback ever
        // fires.
        postValue(isConnected())
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivityManager.registerNetworkCallback(request, callback)
    }

    /**
     * Stops listening.
     */
    override fun onInactive() = connectivityManager.unregisterNetworkCallback(callback)

    /**
     * Suppressed because activeNetworkInfo is deprecated. With no active network the result is
     * false.
     */
    @Suppress("DEPRECATION")
    private fun isConnected() = connectivityManager.activeNetworkInfo?.isConnected == true
}
