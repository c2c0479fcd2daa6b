/*
 * Describes one student assigned to a stop, in a form that kotlinx.serialization can encode and
 * decode.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * When decoding, only studentId must be present; any other field left out takes its default.
 */
@Serializable
data class AssignedStopStudent(
    val studentId: String,
    val displayName: String? = null,
    val isNewToRoute: Boolean = false,
    val transportAbsence: StudentTransportAbsenceIndicator? = null,
)
