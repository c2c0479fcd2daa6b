/*
 * Retry callback that calls viewModel.refresh(), reloading through the same path as a refresh.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.TodayRunsViewModel

internal class RetryTodayRunsAction(private val viewModel: TodayRunsViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.refresh()
    }
}
