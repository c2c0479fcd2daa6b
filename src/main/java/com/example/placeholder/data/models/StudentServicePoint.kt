/*
 * Holds one service point's classification, coordinates and creation time as a single record that
 * kotlinx.serialization can encode and decode.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * description and locationGroupId default to null, so decoded input may omit them; every other
 * property has no default and must be present.
 */
@Serializable
data class StudentServicePoint(
    val servicePointId: String,
    val type: ServicePointType,
    val usage: ServicePointUsage,
    val source: ServicePointSource,
    val status: ServicePointStatus,
    val latitude: Double,
    val longitude: Double,
    val description: String? = null,
    val locationGroupId: String? = null,
    val createdAtUtc: String,
    val isCurrent: Boolean
)
