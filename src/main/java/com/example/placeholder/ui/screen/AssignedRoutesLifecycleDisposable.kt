/*
 * Compose DisposableEffect result that removes the given observer from the owner's lifecycle on
 * disposal, so the observer stops getting lifecycle events once the effect ends.
 */
package com.example.placeholder.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AssignedRoutesLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
