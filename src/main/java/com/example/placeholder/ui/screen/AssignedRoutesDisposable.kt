/*
 * Compose DisposableEffect result that calls dispose on the held AssignedRoutesViewModel when the
 * effect leaves composition or restarts.
 */
package com.example.placeholder.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.example.placeholder.viewmodel.AssignedRoutesViewModel

internal class AssignedRoutesDisposable(
    private val model: AssignedRoutesViewModel
) : DisposableEffectResult {
    override fun dispose() = model.dispose()
}
