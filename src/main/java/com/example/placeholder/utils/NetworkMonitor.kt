package com.example.placeholder.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Observes device reachability as an [isOnline] flow.
 *
 * The flow means "the OS reports a network with internet capability".
 *
 * Lifecycle: [start] registers the callback, [stop] unregisters it.
 */
class NetworkMonitor(context: Context) {

    private val connectivity =
        context.getSystemService(ConnectivityManager::class.java)

    /**
     * Computed at construction, before any callback exists, so it can be stale until start.
     */
    private val _isOnline = MutableStateFlow(currentlyOnline())
    val isOnline: StateFlow<Boolean> = _isOnline

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Reports online without checking capabilities; a later onCapabilitiesChanged can
            // correct it.
            _isOnline.value = true
        }

        override fun onLost(network: Network) {
            // Another network may still be available (wifi→cell handoff).
            _isOnline.value = currentlyOnline()
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            _isOnline.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    fun start() {
        // Resync first, since changes made while stopped were never observed.
        _isOnline.value = currentlyOnline()
        connectivity.registerDefaultNetworkCallback(callback)
    }

    fun stop() {
        // Unregistering a callback that isn't registered throws, e.g. stop before start or twice.
        runCatching { connectivity.unregisterNetworkCallback(callback) }
    }

    fun refresh() {
        _isOnline.value = currentlyOnline()
    }

    private fun currentlyOnline(): Boolean {
        val active = connectivity.activeNetwork ?: return false
        val caps = connectivity.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
