/*
 * Serializable record of one student marked as boarded or exited on a transport run; location,
 * accuracy and exception reason are optional and default to null.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ManualStudentEvent(
    val clientEventId: String,

    val transportRunId: String,

    val studentId: String,

    val type: ManualStudentEventType,

    val occurredAtUtc: String,

    val latitude: Double? = null,

    val longitude: Double? = null,

    val exceptionReason: String? = null,

    val accuracyMeters: Double? = null
)
