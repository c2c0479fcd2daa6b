/*
 * Serializable target point: decoding requires latitude and longitude, while its text fields may
 * be absent and default to null.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ExitLocationPlannedTarget(
    val source: String? = null,
    val name: String? = null,
    val kind: String? = null,
    val servicePointType: String? = null,
    val latitude: Double,
    val longitude: Double
)
