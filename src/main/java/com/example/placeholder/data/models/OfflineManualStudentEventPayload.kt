package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * When decoding, only transportRunId, studentId and eventType must be present; the four nullable
 * fields default to null if absent.
 */
@Serializable
data class OfflineManualStudentEventPayload(
    val transportRunId: String,
    val studentId: String,
    val eventType: ManualStudentEventType,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val exceptionReason: String? = null,
    val accuracyMeters: Double? = null,
)
