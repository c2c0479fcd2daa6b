/*
 * Serializable model that bundles an assigned transport run's summary with its start times,
 * exception and reassignment reasons, latest location, stops, students and road geometry.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Only run and plannedStartAtUtc lack defaults, so any other key that is absent decodes to null or
 * an empty list.
 */
@Serializable
data class AssignedTransportRunDetails(
    val run: AssignedTransportRunSummary,
    val plannedStartAtUtc: String,
    val adjustedStartAtUtc: String? = null,
    val scheduleAdjustmentReason: String? = null,
    val startExceptionReason: String? = null,
    val completionExceptionReason: String? = null,
    val unplannedReason: String? = null,
    val assignmentChangeReason: String? = null,
    val assignmentChangedAtUtc: String? = null,
    val latestLocation: AssignedTransportRunLocation? = null,
    val stops: List<TransportRunStopSnapshot> = emptyList(),
    val students: List<AssignedTransportRunStudentDetails> = emptyList(),
    val roadGeometry: RoadGeometry? = null
)
