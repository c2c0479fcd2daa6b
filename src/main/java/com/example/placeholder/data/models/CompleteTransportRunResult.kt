/*
 * Carries the outcome of completing a transport run, including its final status and how many
 * students remain.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Absent optional fields decode as null through their defaults.
 */
@Serializable
data class CompleteTransportRunResult(
    val transportRunId: String,
    val status: TransportRunStatus,
    val completedAtUtc: String,
    val studentsRemainingCount: Int,
    val completionExceptionReason: String? = null,
    val vehicleQrVerifiedAtUtc: String? = null
)
