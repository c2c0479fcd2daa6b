/*
 * Holds one manually recorded student event for kotlinx serialization, with its time as a string
 * and optional location details.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * The optional fields default to null, so callers can leave them out.
 */
@Serializable
data class RecordManualStudentEventRequest(
    val clientEventId: String,
    val studentId: String,
    val eventType: ManualStudentEventType,
    val occurredAtUtc: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val exceptionReason: String? = null,
    val accuracyMeters: Double? = null,
)
