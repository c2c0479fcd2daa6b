/*
 * Holds one serializable position sample tied to a transport run; accuracy, speed and heading
 * default to null when absent.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RunLocationPing(
    val clientEventId: String,
    val transportRunId: String,
    val occurredAtUtc: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double? = null,
    val speedMetersPerSecond: Double? = null,
    val headingDegrees: Double? = null
)
