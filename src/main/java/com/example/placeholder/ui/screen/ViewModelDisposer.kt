/*
 * Effect result that calls viewModel.dispose() when Compose disposes the effect that returned it.
 */
package com.example.placeholder.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.example.placeholder.viewmodel.TodayRunsViewModel

internal class ViewModelDisposer(private val viewModel: TodayRunsViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.dispose()
    }
}
