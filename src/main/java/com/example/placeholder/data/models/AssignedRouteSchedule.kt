/*
 * Serializable weekday schedule: departure time as plain text plus expected duration in minutes.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AssignedRouteSchedule(
    val dayOfWeek: RouteDayOfWeek,
    val departureTime: String,
    val expectedDurationMinutes: Int
)
