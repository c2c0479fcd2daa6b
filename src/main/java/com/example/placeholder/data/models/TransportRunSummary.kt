/*
 * Holds one transport run's summary as a kotlinx-serializable data class, combining identity,
 * direction, status and phase with display names, counts, a start-time window and change reasons.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * When decoding, any absent field takes its default, so a payload without the start window gets
 * earliestStartAtUtc and latestStartAtUtc both equal to effectiveStartAtUtc, a zero-width window.
 */
@Serializable
data class TransportRunSummary(
    val id: String,
    val serviceDate: String,
    val direction: TransportDirection,
    val routeId: String? = null,
    val vehicleId: String? = null,
    val origin: TransportRunOrigin,
    val status: TransportRunStatus,
    val phase: TransportRunPhase? = null,
    val effectiveStartAtUtc: String,
    val startedAtUtc: String? = null,
    val plannedRouteName: String? = null,
    val vehicleDisplayName: String? = null,
    val driverDisplayName: String? = null,
    val expectedStudentCount: Int = 0,
    val stopCount: Int = 0,
    val earliestStartAtUtc: String = effectiveStartAtUtc,
    val latestStartAtUtc: String = effectiveStartAtUtc,
    val startExceptionReasonRequired: Boolean = false,
    val scheduleAdjustmentReason: String? = null,
    val vehicleChangeReason: String? = null,
    val assignmentChangeReason: String? = null,
    val title: String? = null,
    val excusedStudentCount: Int = 0
)
