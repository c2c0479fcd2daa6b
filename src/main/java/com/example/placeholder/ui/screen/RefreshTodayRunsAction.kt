/*
 * No-argument callback that calls refresh on the runs view model.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.TodayRunsViewModel

internal class RefreshTodayRunsAction(private val viewModel: TodayRunsViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.refresh()
    }
}
