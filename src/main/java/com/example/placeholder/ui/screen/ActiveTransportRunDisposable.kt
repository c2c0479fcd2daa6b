/*
 * Ties the view model's cleanup to a Compose disposable effect, so leaving the composition calls
 * its dispose.
 */
package com.example.placeholder.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.example.placeholder.viewmodel.ActiveTransportRunViewModel

class ActiveTransportRunDisposable(
    private val model: ActiveTransportRunViewModel
) : DisposableEffectResult {
    override fun dispose() {
        model.dispose()
    }
}
