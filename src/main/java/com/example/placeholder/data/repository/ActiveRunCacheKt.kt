@file:JvmName("ActiveRunCacheKt")

package com.example.placeholder.data.repository

import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentState
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.ManualStudentEventType
import com.example.placeholder.data.models.OfflineStudentEventResult
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
internal fun ActiveTransportRunDetails.withAcceptedManualEvent(
    event: ManualStudentEventOutboxRecord,
    result: OfflineStudentEventResult?,
): ActiveTransportRunDetails {
    // An event for another run, or a result naming another student, leaves the run unchanged.
    if (
        transportRunId != event.transportRunId ||
        (result != null && result.studentId != event.studentId)
    ) {
        return this
    }

    val currentStudents = students ?: emptyList()
    val currentStudent = currentStudents.firstOrNull { it.studentId == event.studentId }
    // A stored tap later than this event wins. Unparsable timestamps count as not newer, so the
    // event still applies.
    val hasNewerTerminalFact =
        currentStudent?.lastTapAtUtc?.let { current ->
            runCatching {
                Instant.parse(current) > Instant.parse(event.occurredAtUtc)
            }.getOrDefault(false)
        } == true
    if (hasNewerTerminalFact) {
        return this
    }

    // A student missing from the roster is added, starting as NotSeen.
    val baseStudent =
        currentStudent
            ?: ActiveTransportRunStudentDetails(
                studentId = event.studentId,
                studentDisplayName = event.studentDisplayName,
                isExpected = false,
                state = ActiveTransportRunStudentState.NotSeen,
            )
    val nextState =
        when (result?.eventType ?: event.eventType) {
            ManualStudentEventType.Boarded -> ActiveTransportRunStudentState.OnBoard
            else -> ActiveTransportRunStudentState.DroppedOff
        }
    val nextStudent =
        baseStudent.copy(
            state = nextState,
            lastTapAtUtc = event.occurredAtUtc,
            lastExceptionReason = event.exceptionReason ?: baseStudent.lastExceptionReason,
            exitLocationAssessment = result?.exitLocationAssessment,
            lastEventId = result?.eventId,
        )
    val nextStudents =
        if (currentStudents.any { it.studentId == event.studentId }) {
            currentStudents.map { student ->
                if (student.studentId == event.studentId) nextStudent else student
            }
        } else {
            currentStudents + nextStudent
        }
    // Recount from states so the count always matches the list.
    return copy(
        onBoardCount = nextStudents.count { it.state == ActiveTransportRunStudentState.OnBoard },
        students = nextStudents,
    )
}
