/*
 * Serializable record of a reason tied to one account, tenant, transport run and student event.
 */
package com.example.placeholder.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class ExitLocationExplanationDraft(
    val userAccountId: String,
    val tenantId: String,
    val transportRunId: String,
    val studentEventId: String,
    val reason: String,
    val createdAtUtc: String
)
