/*
 * Serializable push-device registration whose six fields have no defaults, so kotlinx decoding
 * rejects input missing any of them.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class PushDeviceRegistration(
    val id: String,
    val installationId: String,
    val platform: String,
    val application: String,
    val isActive: Boolean,
    val lastSeenAtUtc: String
)
