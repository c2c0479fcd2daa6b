/*
 * Serializable record of one planned stop's sequence position, kind, and whether it still needs
 * ordering.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class PlannedStopPositionResult(
    val plannedStopId: String,
    val sequence: Int,
    val kind: PlannedStopKind,
    val needsOrdering: Boolean,
)
