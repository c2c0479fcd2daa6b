/*
 * Sends queued location pings to the repository one at a time and removes each one that is
 * recorded. It stops at the first failure and writes that error, tagged as a location error, into
 * the view model's state.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.RunLocationPing

private suspend fun ActiveTransportRunViewModel.flushLocationOutbox(pending: List<RunLocationPing>) {
    for (ping in pending) {
        val recorded = repository.recordLocation(ping)
        recorded.exceptionOrNull()?.let { failure ->
            val error = failure.toTransportRunError()
            // Bad-request, conflict and not-found failures drop the ping so it is never resent.
            // Other failures keep it in the outbox and set PendingSync, while an emptied outbox
            // sets SendFailed.
            if (error.kind == TransportRunErrorKind.BadRequest ||
                error.kind == TransportRunErrorKind.Conflict ||
                error.kind == TransportRunErrorKind.NotFound
            ) {
                locationOutbox.remove(ping.clientEventId)
            }
            _state.value = _state.value.copy(
                error = error.copy(source = TransportRunErrorSource.Location),
                locationStatus = if (locationOutbox.all().isEmpty()) RunLocationStatus.SendFailed else RunLocationStatus.PendingSync,
            )
            return
        }
        locationOutbox.remove(ping.clientEventId)
        _state.value = _state.value.copy(locationStatus = RunLocationStatus.Live)
    }
}
