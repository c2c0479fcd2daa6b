package com.example.placeholder.viewmodel

import com.example.placeholder.notifications.TransportAbsencePushCoordinator

import kotlinx.coroutines.flow.drop

/**
 * Suspends until the coordinator's state flow ends or the coroutine is cancelled.
 */
private suspend fun ActiveTransportRunViewModel.collectPushAbsence(coordinator: TransportAbsencePushCoordinator) {
    // Skip the current value so only newly arriving pushes trigger a reload.
    coordinator.state.drop(1).collect(PushAbsenceCollector(this))
}
