/*
 * Serializable snapshot of manual student candidates, tagged with the user account, tenant and
 * transport run they belong to, plus a UTC save-time string.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.ManualStudentCandidate
import kotlinx.serialization.Serializable

@Serializable
data class CachedManualStudentCandidates(
    val userAccountId: String,
    val tenantId: String,
    val transportRunId: String,
    val savedAtUtc: String,
    val candidates: List<ManualStudentCandidate>
)
