/*
 * Suspending wrapper that asks the view model to load the next page each time it is invoked.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.TodayRunsViewModel

import kotlinx.coroutines.CoroutineScope

internal class LoadNextPageAction(private val viewModel: TodayRunsViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.loadNextPage()
    }
}
