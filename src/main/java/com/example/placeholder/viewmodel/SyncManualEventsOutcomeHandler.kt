/*
 * Reacts to an outbox record's outcome only when it belongs to the run now shown in the view model
 * state. Records not yet synced trigger a rebuild of manual event state. Failed records also set
 * an error, and synced ones set a success message.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ManualEventOutboxStatus
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.ManualStudentEventType

private class SyncManualEventsOutcomeHandler(
    private val viewModel: ActiveTransportRunViewModel,
) {
    suspend operator fun invoke(record: ManualStudentEventOutboxRecord) {
        if (
            record.status != ManualEventOutboxStatus.Synced &&
            record.transportRunId == viewModel._state.value.run?.transportRunId
        ) {
            viewModel.rebuildManualEventState()
        }

        // The run id is read from state again after the rebuild, so a failed record gets both the
        // rebuilt state and its error.
        if (
            record.transportRunId == viewModel._state.value.run?.transportRunId &&
            record.status == ManualEventOutboxStatus.Failed
        ) {
            viewModel._state.value = viewModel._state.value.copy(
                error = viewModel.offlineEventError(record),
            )
        }

        if (
            record.transportRunId == viewModel._state.value.run?.transportRunId &&
            record.status == ManualEventOutboxStatus.Synced
        ) {
            viewModel._state.value = viewModel._state.value.copy(
                successMessage = if (record.eventType == ManualStudentEventType.Boarded) {
                    "boarded"
                } else {
                    "exited"
                }
            )
        }
    }
}
