package com.example.placeholder.viewmodel

/**
 * vehicleId and completionExceptionReason may be null.
 */
internal data class PendingCompletionAttempt(
    val transportRunId: String,
    val vehicleId: String?,
    val confirmStudentsRemaining: Boolean,
    val completionExceptionReason: String?
)
