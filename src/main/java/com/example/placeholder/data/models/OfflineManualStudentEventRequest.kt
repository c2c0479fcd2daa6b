/*
 * Serializable record of one manual student event captured offline, with its type and time held as
 * strings.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class OfflineManualStudentEventRequest(
    val clientEventId: String,
    val eventType: String,
    val occurredAtUtc: String,
    val payload: OfflineManualStudentEventPayload
)
