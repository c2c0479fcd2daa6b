package com.example.placeholder.ui.screen

import androidx.compose.runtime.MutableState

import com.example.placeholder.data.models.TransportRunSummary

internal class SummaryRunAction(
    private val run: TransportRunSummary,
    private val summaryRun: MutableState<TransportRunSummary?>,
) : () -> Unit {
    /**
     * Selects this run for the summary, replacing any run already selected.
     */
    override operator fun invoke() {
        summaryRun.value = run
    }
}
