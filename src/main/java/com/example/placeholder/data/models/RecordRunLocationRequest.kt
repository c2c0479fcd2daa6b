package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/** A [RunLocationPing] without its run id, which travels in the path. */
@Serializable
data class RecordRunLocationRequest(
    val clientEventId: String,
    val occurredAtUtc: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double? = null,
    val speedMetersPerSecond: Double? = null,
    val headingDegrees: Double? = null
)
