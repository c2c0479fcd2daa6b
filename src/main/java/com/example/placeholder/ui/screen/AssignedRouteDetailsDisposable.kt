/*
 * Compose DisposableEffect result that calls the held view model's dispose when the effect leaves
 * composition or restarts.
 */
package com.example.placeholder.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.example.placeholder.viewmodel.AssignedRouteDetailsViewModel

internal class AssignedRouteDetailsDisposable(
    private val model: AssignedRouteDetailsViewModel
) : DisposableEffectResult {
    override fun dispose() = model.dispose()
}
