/*
 * Carries the serializable result of recording a manual student event, pairing the client and
 * server event ids with disposition, type, exception and time.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Only exceptionReason and exitLocationAssessment have defaults, so decoding succeeds when just
 * those two are absent.
 */
@Serializable
data class RecordManualStudentEventResult(
    val clientEventId: String,
    val eventId: String,
    val disposition: StudentRunEventDisposition,
    val studentId: String,
    val eventType: ManualStudentEventType,
    val exception: StudentRunTapException,
    val occurredAtUtc: String,
    val exceptionReason: String? = null,
    val exitLocationAssessment: StudentExitLocationAssessment? = null,
)
