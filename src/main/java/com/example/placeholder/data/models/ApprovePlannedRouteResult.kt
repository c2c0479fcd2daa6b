/*
 * Carries the outcome of approving a planned route: status, approval time, supervisor, optional
 * warnings and publication result.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Only warnings has a default, so decoded input may omit it; every other field is required.
 */
@Serializable
data class ApprovePlannedRouteResult(
    val plannedRouteId: String,
    val status: PlannedRouteStatus,
    val approvedAtUtc: String,
    val approvedBySupervisorId: String,
    val warnings: List<ApprovePlannedRouteWarning>? = null,
    val planPublication: TransportationPlanApprovalPublicationResult
)
