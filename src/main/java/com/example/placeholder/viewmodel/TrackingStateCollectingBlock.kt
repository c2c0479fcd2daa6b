/*
 * Passes every tracking session state to TrackingStateCollector and suspends until the flow ends.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.repository.ActiveRunTrackingSession

private suspend fun ActiveTransportRunViewModel.collectTrackingState(session: ActiveRunTrackingSession) {
    session.state.collect(TrackingStateCollector(this))
}
