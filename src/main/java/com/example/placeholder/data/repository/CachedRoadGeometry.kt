/*
 * Serializable road geometry record, keyed by user account, tenant, planned route and a numeric
 * stop revision.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.RoadGeometry
import kotlinx.serialization.Serializable

@Serializable
data class CachedRoadGeometry(
    val userAccountId: String,
    val tenantId: String,
    val plannedRouteId: String,
    val stopRevision: Long,
    val geometry: RoadGeometry
)
