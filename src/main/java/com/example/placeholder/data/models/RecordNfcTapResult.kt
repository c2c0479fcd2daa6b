/*
 * Holds the serializable outcome of recording one NFC tap: identifiers, how the tap was handled,
 * the student event, and its UTC time.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * The two fields defaulting to null may be absent from input, so they decode as null.
 */
@Serializable
data class RecordNfcTapResult(
    val clientEventId: String,
    val tapId: String,
    val disposition: NfcTapDisposition,
    val studentId: String,
    val type: ManualStudentEventType,
    val exception: StudentRunTapException? = null,
    val occurredAtUtc: String,
    val exitLocationAssessment: StudentExitLocationAssessment? = null,
)
