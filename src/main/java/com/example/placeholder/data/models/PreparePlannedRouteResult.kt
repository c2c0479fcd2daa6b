/*
 * Serializable summary of a prepared planned route with its stop and student counts; warnings
 * defaults to null, so input without that field still deserializes.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class PreparePlannedRouteResult(
    val plannedRouteId: String,
    val stopCount: Int,
    val studentCount: Int,
    val warnings: List<PreparePlannedRouteWarning>? = null,
)
