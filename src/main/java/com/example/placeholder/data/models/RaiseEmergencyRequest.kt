/*
 * Serializable payload holding a client event ID and an occurrence time, both as plain strings.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RaiseEmergencyRequest(
    val clientEventId: String,
    val occurredAtUtc: String
)
