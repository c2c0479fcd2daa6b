/*
 * Serializable outcome of one offline student event; the exit location assessment defaults to
 * null, so input may omit it.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class OfflineStudentEventResult(
    val eventId: String,
    val studentId: String,
    val eventType: ManualStudentEventType,
    val exitLocationAssessment: StudentExitLocationAssessment? = null
)
