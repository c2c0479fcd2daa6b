/*
 * Maps transport-run snapshot data to display models and derives per-stop progress. Snapshot stops
 * become AssignedPlannedStop values, and a matching snapshot replaces an active run's stops and,
 * when it has one, its road geometry. Stop progress matches each stop's assigned students against
 * live student states.
 */
package com.example.placeholder.data.models

/**
 * needsOrdering is always false for snapshot stops, and a null student list stays null.
 */
fun TransportRunStopSnapshot.toDisplayStop(): AssignedPlannedStop {
    return AssignedPlannedStop(
        plannedStopId,
        kind,
        sequence,
        latitude,
        longitude,
        label,
        needsOrdering = false,
        students?.map { student ->
            AssignedStopStudent(
                student.studentId,
                student.studentDisplayName,
                transportAbsence = student.transportAbsence,
            )
        },
    )
}

fun ActiveTransportRunDetails.withRunSnapshot(snapshot: TransportRunSnapshotDetails): ActiveTransportRunDetails {
    // Throws IllegalArgumentException on mismatched IDs, so another run's stops are never merged
    // in.
    require(snapshot.run.transportRunId == transportRunId) { "Run snapshot does not match active run." }
    return copy(
        roadGeometry = snapshot.roadGeometry ?: roadGeometry,
        stops = snapshot.stops,
    )
}

fun activePlannedStopProgress(
    stop: AssignedPlannedStop,
    students: List<ActiveTransportRunStudentDetails>,
): ActivePlannedStopProgress {
    val studentsById = students.associateBy { it.studentId }
    val assignedStudents = stop.students.orEmpty()
    // Assigned students with no live record are dropped, so they count as neither started nor
    // exceptional; with duplicate IDs, associateBy keeps the last record.
    val tappedStudents = assignedStudents.mapNotNull { studentsById[it.studentId] }
    val pickupStarted = tappedStudents.count {
        it.state == ActiveTransportRunStudentState.OnBoard ||
            it.state == ActiveTransportRunStudentState.DroppedOff
    }
    val droppedOff = tappedStudents.count {
        it.state == ActiveTransportRunStudentState.DroppedOff
    }
    val pickedUp = tappedStudents.count {
        it.state == ActiveTransportRunStudentState.OnBoard
    }
    val exceptionCount = tappedStudents.count {
        (it.lastTapException != null && it.lastTapException != StudentRunTapException.None) ||
            it.exitLocationAssessment?.isException == true
    }

    // Remaining is assigned minus started, where started includes dropped-off students: 4
    // assigned, 1 on board and 1 dropped off gives 2 started and 2 remaining.
    return ActivePlannedStopProgress(
        assignedStudents.size,
        pickupStarted,
        droppedOff,
        pickedUp,
        (assignedStudents.size - pickupStarted).coerceAtLeast(0),
        exceptionCount,
    )
}

// Planned students first, then by suggested sequence, keeping the original order for ties.
fun operationallyOrderedStudents(
    students: List<ActiveTransportRunStudentDetails>,
): List<ActiveTransportRunStudentDetails> =
    students.withIndex()
        .sortedWith(
            compareBy(
                { it.value.operationalOrderSource == OperationalOrderSource.Unplanned },
                { it.value.suggestedSequence ?: Int.MAX_VALUE },
                { it.index },
            )
        )
        .map { it.value }
