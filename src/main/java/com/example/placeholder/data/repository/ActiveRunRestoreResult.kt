/*
 * Outcomes of restoring an active run; the temporary failure keeps the last known run id, which
 * may be null.
 */
package com.example.placeholder.data.repository

sealed interface ActiveRunRestoreResult {
    data object SessionUnavailable : ActiveRunRestoreResult

    data object Inactive : ActiveRunRestoreResult

    data class TemporarilyUnavailable(val lastKnownTransportRunId: String?) : ActiveRunRestoreResult

    data class Active(val transportRunId: String) : ActiveRunRestoreResult
}
