package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization requires studentId, isExpected and state when decoding; the nullable
 * fields default to null, so input that omits them still decodes.
 */
@Serializable
data class AssignedTransportRunStudentDetails(
    val studentId: String,
    val studentDisplayName: String? = null,
    val isExpected: Boolean,
    val state: ActiveTransportRunStudentState,
    val lastEventAtUtc: String? = null,
    val lastEventException: StudentRunTapException? = null,
    val lastExceptionReason: String? = null,
    val transportAbsence: StudentTransportAbsenceIndicator? = null
)
