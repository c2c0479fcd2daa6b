/*
 * Applies a server-accepted outbox record to the view model only while the identity given at
 * construction is still current, updating the repository, the cached snapshot and, for the visible
 * run, the alert.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.OfflineStudentEventResult
import com.example.placeholder.data.network.SessionIdentity
import com.example.placeholder.data.repository.withAcceptedManualEvent

private class SyncManualEventsAcceptedHandler(
    private val viewModel: ActiveTransportRunViewModel,
    private val identity: SessionIdentity?,
) {
    suspend operator fun invoke(
        record: ManualStudentEventOutboxRecord,
        result: OfflineStudentEventResult,
    ) {
        // Ignore results that arrive after the session has changed
        if (identity == null || !viewModel.sessionManager.isCurrent(identity)) return
        viewModel.repository.rememberAcceptedEvent(record, result)
        // A missing snapshot stays null and is not created from this record.
        viewModel.serverRunSnapshot = viewModel.serverRunSnapshot?.withAcceptedManualEvent(record, result)
        // Records for other runs still update the repository and snapshot but show no alert.
        if (record.transportRunId == viewModel._state.value.run?.transportRunId) {
            viewModel.presentExitLocationAlert(record, result)
        }
    }
}
