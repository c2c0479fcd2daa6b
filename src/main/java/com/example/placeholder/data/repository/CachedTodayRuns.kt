/*
 * Serializable record holding run summaries for one service date, tagged with the account, tenant
 * and saved-at string.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.TransportRunSummary
import kotlinx.serialization.Serializable

@Serializable
data class CachedTodayRuns(
    val userAccountId: String,
    val tenantId: String,
    val serviceDate: String,
    val savedAtUtc: String,
    val runs: List<TransportRunSummary>
)
