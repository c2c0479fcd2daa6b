/*
 * Carries a registered student service point: its transport profile, kind, usage, status,
 * coordinates and creation timestamp.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Serialization also requires serializers for ServicePointType, ServicePointUsage and
 * ServicePointStatus.
 */
@Serializable
data class RegisterConfirmedStudentPointResult(
    val studentTransportProfileId: String,
    val servicePointId: String,
    val type: ServicePointType,
    val usage: ServicePointUsage,
    val status: ServicePointStatus,
    val latitude: Double,
    val longitude: Double,
    val createdAtUtc: String,
)
