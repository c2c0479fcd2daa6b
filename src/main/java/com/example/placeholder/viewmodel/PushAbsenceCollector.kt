/*
 * Reloads the view model when the latest absence push has a transportRunId equal to the view
 * model's realtimeRunId, and does nothing otherwise.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.notifications.TransportAbsencePushState

import kotlinx.coroutines.flow.FlowCollector

internal class PushAbsenceCollector(
    private val viewModel: ActiveTransportRunViewModel,
) : FlowCollector<TransportAbsencePushState> {
    override suspend fun emit(value: TransportAbsencePushState) {
        if (value.latest?.transportRunId == viewModel.realtimeRunId) {
            viewModel.load()
        }
    }
}
