package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Snapshot of emergency / incident submission state for a user account.
 *
 * - `pending` tells whether a submission is still in flight.
 * - `failureCode` holds the last submission failure, if any.
 * - `request` and `incident` hold the submitted request and the resulting incident details.
 */
@Serializable
data class EmergencyRecord(
    val userAccountId: String,
    val tenantId: String,
    val transportRunId: String,
    val request: RaiseEmergencyRequest? = null,
    val pending: Boolean = false,
    val failureCode: String? = null,
    val incident: EmergencyDetails? = null,
)
