/*
 * Starts confirming one run: it updates shared Compose state, then asks the view model to show
 * that run's assigned details.
 */
package com.example.placeholder.ui.screen

import androidx.compose.runtime.MutableState

import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.viewmodel.TodayRunsViewModel

internal class StartRunAction(
    private val run: TransportRunSummary,
    private val viewModel: TodayRunsViewModel,
    private val startReason: MutableState<String>,
    private val runAwaitingStartConfirmation: MutableState<TransportRunSummary?>,
) : () -> Unit {
    override operator fun invoke() {
        // Cleared first so a reason entered for an earlier run does not carry over.
        startReason.value = ""
        runAwaitingStartConfirmation.value = run
        viewModel.showAssignedDetails(run.id)
    }
}
