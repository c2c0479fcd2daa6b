/*
 * Holds a user's assigned route summaries with tenant and saved-at strings as a
 * kotlinx-serializable record; contractVersion falls back to 0 when decoded input omits it.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.AssignedPlannedRouteSummary
import kotlinx.serialization.Serializable

@Serializable
data class CachedAssignedRoutes(
    val userAccountId: String,
    val tenantId: String,
    val savedAtUtc: String,
    val routes: List<AssignedPlannedRouteSummary>,
    val contractVersion: Int = 0,
)
