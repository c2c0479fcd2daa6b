/*
 * Keeps a Compose boolean state in step with connectivity by re-running
 * context.hasInternetConnection() on every network event. Each handler hands the write to the main
 * executor, because network callbacks may arrive off the main thread. Losing one network still
 * re-checks instead of setting false, since another network may still be connected.
 */
package com.example.placeholder.ui.components.map

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState

internal class RouteMapOnlineCallback(
    private val context: Context,
    private val online: MutableState<Boolean>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        context.mainExecutor.execute { online.value = context.hasInternetConnection() }
    }

    override fun onLost(network: Network) {
        context.mainExecutor.execute { online.value = context.hasInternetConnection() }
    }

    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities
    ) {
        context.mainExecutor.execute { online.value = context.hasInternetConnection() }
    }
}
