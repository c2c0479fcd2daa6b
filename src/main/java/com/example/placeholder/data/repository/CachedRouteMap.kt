/*
 * Serializable record tying one planned route's details to the user account, tenant, route id and
 * saved-at string it was stored under.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.AssignedPlannedRouteDetails
import kotlinx.serialization.Serializable

@Serializable
data class CachedRouteMap(
    val userAccountId: String,
    val tenantId: String,
    val plannedRouteId: String,
    val savedAtUtc: String,
    val details: AssignedPlannedRouteDetails
)
