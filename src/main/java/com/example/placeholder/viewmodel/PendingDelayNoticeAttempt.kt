package com.example.placeholder.viewmodel

/**
 * Visible only in this file; keeps the clientEventId with delay and reason.
 */
private data class PendingDelayNoticeAttempt(
    val transportRunId: String,
    val clientEventId: String,
    val delayMinutes: Int,
    val reason: String
)
