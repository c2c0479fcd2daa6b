/*
 * Serializable result of a transport-run delay notice, reporting how many students and guardians
 * it reached and whether it was already processed.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TransportRunDelayNoticeResult(
    val delayNoticeId: String,
    val transportRunId: String,
    val delayMinutes: Int,
    val reason: String,
    val affectedStudentCount: Int,
    val recipientGuardianCount: Int,
    val createdAtUtc: String,
    val alreadyProcessed: Boolean,
)
