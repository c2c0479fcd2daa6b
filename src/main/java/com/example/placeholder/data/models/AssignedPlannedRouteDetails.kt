/*
 * Holds the details of one assigned planned route as a plain serializable value with no behaviour
 * of its own: its plan, validity window, assigned people and vehicle, approval, stop staleness,
 * schedules, stops, warnings and geometry.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * The seven properties without defaults are required, so input missing any of them fails to
 * decode. Any other property may be absent and falls back to null, or to false for stopsAreStale.
 * Times and dates stay raw strings and are not parsed here.
 */
@Serializable
data class AssignedPlannedRouteDetails(
    val plannedRouteId: String,
    val transportationPlanId: String,
    val transportationPlanName: String? = null,
    val transportationPlanStatus: TransportationPlanStatus,
    val effectiveFrom: String,
    val effectiveTo: String,
    val routeName: String? = null,
    val direction: PlannedRouteDirection,
    val status: PlannedRouteStatus,
    val vehicle: AssignedRouteResource? = null,
    val driver: AssignedRouteResource? = null,
    val supervisor: AssignedRouteResource? = null,
    val approvedAtUtc: String? = null,
    val approvedBySupervisorId: String? = null,
    val stopsAreStale: Boolean = false,
    val stopsStaleReason: PlannedRouteStaleReason? = null,
    val schedules: List<AssignedRouteSchedule>? = null,
    val stops: List<AssignedPlannedStop>? = null,
    val studentWarnings: List<AssignedRouteStudentWarning>? = null,
    val roadGeometry: RoadGeometry? = null,
    val transportationPlanAmendmentId: String? = null,
)
