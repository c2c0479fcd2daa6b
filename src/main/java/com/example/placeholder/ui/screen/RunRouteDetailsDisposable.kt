/*
 * Calls dispose on the held view model when the surrounding disposable effect is disposed.
 */
package com.example.placeholder.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.example.placeholder.viewmodel.TodayRunsViewModel

internal class RunRouteDetailsDisposable(
    private val viewModel: TodayRunsViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.dispose()
    }
}
