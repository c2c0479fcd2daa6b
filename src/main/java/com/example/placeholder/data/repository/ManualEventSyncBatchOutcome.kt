/*
 * Holds the accepted and rejected counts of a manual-event sync batch, plus a temporary-failure
 * flag.
 */
package com.example.placeholder.data.repository

data class ManualEventSyncBatchOutcome(
    val acceptedCount: Int = 0,
    val rejectedCount: Int = 0,
    val hasTemporaryFailure: Boolean = false,
) {
    /**
     * A temporary failure alone, with both counts zero, gives false.
     */
    val requiresServerReconciliation: Boolean
        get() = acceptedCount > 0 || rejectedCount > 0
}
