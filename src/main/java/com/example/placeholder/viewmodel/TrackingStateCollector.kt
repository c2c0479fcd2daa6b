/*
 * Converts each tracking state's status to a RunLocationStatus and writes it into the view model's
 * state. Because copy replaces only locationStatus, every other field keeps its value.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.repository.ActiveRunTrackingState

import kotlinx.coroutines.flow.FlowCollector

internal class TrackingStateCollector(
    private val viewModel: ActiveTransportRunViewModel,
) : FlowCollector<ActiveRunTrackingState> {
    override suspend fun emit(value: ActiveRunTrackingState) {
        viewModel._state.value = viewModel._state.value.copy(locationStatus = value.status.toRunLocationStatus())
    }
}
