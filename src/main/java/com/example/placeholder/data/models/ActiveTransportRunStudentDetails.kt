package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Only studentId, isExpected and state lack defaults, so decoding fails without them; any other
 * field may be absent and takes its default, such as Approximate order source.
 */
@Serializable
data class ActiveTransportRunStudentDetails(
    val studentId: String,
    val studentDisplayName: String? = null,
    val isExpected: Boolean,
    val state: ActiveTransportRunStudentState,
    val lastTapAtUtc: String? = null,
    val lastTapException: StudentRunTapException? = null,
    val lastExceptionReason: String? = null,
    // Operational sequencing fields.
    val suggestedSequence: Int? = null,
    val operationalOrderSource: OperationalOrderSource = OperationalOrderSource.Approximate,
    val operationalObservationCount: Int = 0,
    val isNewToRoute: Boolean = false,
    val exitLocationAssessment: StudentExitLocationAssessment? = null,
    // Most recent transport-run event ID for this student.
    val lastEventId: String? = null,
    // Most recent transport-run absence status for this student.
    val transportAbsence: StudentTransportAbsenceIndicator? = null
)
