package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * One planned stop of an assigned route.
 *
 * [latitude]/[longitude] are the stop's planned coordinates and [sequence] is
 * its planned position in the route.
 *
 * [label] and [students] are optional and default to null when absent.
 */
@Serializable
data class AssignedPlannedStop(
    val plannedStopId: String,
    val kind: PlannedStopKind,
    val sequence: Int,
    val latitude: Double,
    val longitude: Double,
    val label: String? = null,
    val needsOrdering: Boolean,
    val students: List<AssignedStopStudent>? = null,
)
