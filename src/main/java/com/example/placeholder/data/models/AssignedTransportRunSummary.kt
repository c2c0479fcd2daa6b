/*
 * Holds a serializable snapshot of one transport run: its timing, route, vehicle, driver, required
 * supervisor and student counts by state, with dates and timestamps kept as unparsed strings.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a property without a default, such as supervisorId or version, is missing;
 * properties with defaults, like phase or excusedStudentCount, may be absent and then become null
 * or 0.
 */
@Serializable
data class AssignedTransportRunSummary(
    val transportRunId: String,
    val serviceDate: String,
    val direction: TransportDirection,
    val origin: TransportRunOrigin,
    val status: TransportRunStatus,
    val phase: TransportRunPhase? = null,
    val effectiveStartAtUtc: String,
    val startedAtUtc: String? = null,
    val completedAtUtc: String? = null,
    val cancelledAtUtc: String? = null,
    val cancellationReason: String? = null,
    val transportationPlanId: String? = null,
    val plannedRouteId: String? = null,
    val plannedRouteName: String? = null,
    val vehicleId: String? = null,
    val vehicleDisplayName: String? = null,
    val driverId: String? = null,
    val driverDisplayName: String? = null,
    val supervisorId: String,
    val supervisorDisplayName: String? = null,
    val expectedStudentCount: Int,
    val notSeenCount: Int,
    val onBoardCount: Int,
    val droppedOffCount: Int,
    val latestLocationAtUtc: String? = null,
    val updatedAtUtc: String,
    val version: Long,
    val title: String? = null,
    val excusedStudentCount: Int = 0
)
