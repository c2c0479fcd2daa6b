package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Kotlinx serialization generates this class's serializer, so the four defaulted fields may be
 * missing from decoded input and then hold nulls and zero.
 */
@Serializable
data class EmergencySummary(
    val id: String,
    val transportRunId: String,
    val status: String,
    val version: Long,
    val occurredAtUtc: String,
    val receivedAtUtc: String,
    val vehicleDisplayName: String? = null,
    val supervisorDisplayName: String? = null,
    val routeDisplayName: String? = null,
    val onBoardCount: Int = 0
)
