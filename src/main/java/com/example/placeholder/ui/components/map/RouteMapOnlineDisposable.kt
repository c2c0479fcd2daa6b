/*
 * Unregisters the route map's network callback when the owning DisposableEffect leaves
 * composition.
 */
package com.example.placeholder.ui.components.map

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class RouteMapOnlineDisposable(
    private val manager: ConnectivityManager?,
    private val scope: DisposableEffectScope,
    private val callback: RouteMapOnlineCallback
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching absorbs the exception unregistering throws for a callback not currently
        // registered.
        manager?.runCatching { unregisterNetworkCallback(callback) }
    }
}
