/*
 * Serializable request giving a service point's type, usage and latitude/longitude, with an
 * optional description.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RegisterConfirmedStudentPointRequest(
    val type: ServicePointType,
    val usage: ServicePointUsage,
    val latitude: Double,
    val longitude: Double,
    val description: String? = null,
)
