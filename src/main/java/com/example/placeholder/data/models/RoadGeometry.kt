/*
 * Serializable road-geometry record whose fields are all nullable and default to null, so
 * kotlinx.serialization decodes input with missing keys without error.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RoadGeometry(
    val status: String? = null,
    val encoding: String? = null,
    val polylineSegments: List<String>? = null,
    val distanceMeters: Long? = null,
    val durationSeconds: Long? = null,
    val stopRevision: Long? = null,
    val updatedAtUtc: String? = null,
)
