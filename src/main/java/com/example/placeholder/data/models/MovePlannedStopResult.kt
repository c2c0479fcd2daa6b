/*
 * Serializable result of a stop move; omitted stops default to null.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MovePlannedStopResult(
    val plannedRouteId: String,
    val stopRevision: Long,
    val stops: List<PlannedStopPositionResult>? = null
)
