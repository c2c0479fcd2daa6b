/*
 * Holds one planned stop of a transport run as a serializable snapshot of its kind, sequence,
 * coordinates, label and students.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Because label and students default to null, decoding accepts input that leaves them out.
 */
@Serializable
data class TransportRunStopSnapshot(
    val plannedStopId: String,
    val kind: PlannedStopKind,
    val sequence: Int,
    val latitude: Double,
    val longitude: Double,
    val label: String? = null,
    val students: List<TransportRunStopStudentSnapshot>? = null
)
