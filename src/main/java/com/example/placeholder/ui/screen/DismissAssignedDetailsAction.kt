/*
 * Wraps the view model's dismissAssignedDetails call as a no-argument callback for event
 * parameters.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.viewmodel.TodayRunsViewModel

internal class DismissAssignedDetailsAction(private val viewModel: TodayRunsViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.dismissAssignedDetails()
    }
}
