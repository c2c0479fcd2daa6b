/*
 * Carries a serializable summary of one planned route: its plan and dates, direction, status,
 * optional vehicle, schedule and stop counts, and stop-staleness flags.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input and take those defaults;
 * kotlinx.serialization rejects input missing any other property.
 */
@Serializable
data class AssignedPlannedRouteSummary(
    val plannedRouteId: String,
    val transportationPlanId: String,
    val transportationPlanName: String? = null,
    val transportationPlanStatus: TransportationPlanStatus,
    val effectiveFrom: String,
    val effectiveTo: String,
    val routeName: String? = null,
    val direction: PlannedRouteDirection,
    val status: PlannedRouteStatus,
    val vehicleId: String? = null,
    val vehicleDisplayName: String? = null,
    val scheduleCount: Int,
    val stopCount: Int,
    val hasStopsNeedingOrdering: Boolean,
    val stopsAreStale: Boolean = false,
    val stopsStaleReason: PlannedRouteStaleReason? = null,
    val transportationPlanAmendmentId: String? = null
)
