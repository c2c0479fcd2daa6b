/*
 * Serializable start result carrying the run id, status, phase and UTC start time as a string.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StartTransportRunResult(
    val transportRunId: String,
    val status: TransportRunStatus,
    val phase: TransportRunPhase,
    val startedAtUtc: String
)
