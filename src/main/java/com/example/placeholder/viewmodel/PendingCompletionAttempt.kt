package com.example.placeholder.viewmodel

/**
 * Visible only in this file; vehicleId and completionExceptionReason may be null.
 */
private data class PendingCompletionAttempt(
    val transportRunId: String,
    val vehicleId: String?,
    val confirmStudentsRemaining: Boolean,
    val completionExceptionReason: String?
)
