package com.example.placeholder.viewmodel

/**
 * Keeps the clientEventId with delay and reason.
 */
internal data class PendingDelayNoticeAttempt(
    val transportRunId: String,
    val clientEventId: String,
    val delayMinutes: Int,
    val reason: String
)
