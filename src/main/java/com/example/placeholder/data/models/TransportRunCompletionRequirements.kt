/*
 * Carries a transport run's status, whether a vehicle QR scan is required, and when it was
 * verified.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * For kotlinx.serialization, vehicleId and vehicleQrVerifiedAtUtc have defaults, so input may omit
 * them.
 */
@Serializable
data class TransportRunCompletionRequirements(
    val transportRunId: String,
    val vehicleId: String? = null,
    val status: TransportRunStatus,
    val requireVehicleQrScan: Boolean,
    val vehicleQrVerifiedAtUtc: String? = null
)
