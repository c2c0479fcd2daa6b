/*
 * Holds a serializable snapshot of one active transport run, with its counts, status, optional
 * route, vehicle, student and stop data, and a derived route id.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; the rest must be present.
 */
@Serializable
data class ActiveTransportRunDetails(
    val transportRunId: String,
    val serviceDate: String,
    val direction: TransportDirection,
    val origin: TransportRunOrigin,
    val status: TransportRunStatus,
    val phase: TransportRunPhase,
    val startedAtUtc: String,
    val plannedRouteId: String? = null,
    val plannedRouteName: String? = null,
    val vehicleId: String? = null,
    val vehicleDisplayName: String? = null,
    val expectedStudentCount: Int,
    val onBoardCount: Int,
    val students: List<ActiveTransportRunStudentDetails>? = null,
    val roadGeometry: RoadGeometry? = null,
    val title: String? = null,
    val routeId: String? = null,
    val stops: List<TransportRunStopSnapshot>? = null,
    val excusedStudentCount: Int = 0
) {
    /**
     * Prefers routeId over plannedRouteId; it is null only when both are null.
     */
    val effectiveRouteId: String?
        get() = routeId ?: plannedRouteId
}
