// Stand-in for the app's backend, written from the app's own callers: data/api/TransportRunsApi.kt,
// OfflineEventsApi.kt, data/repository/TransportRunsRepository.kt, EmergenciesRepository.kt,
// ManualEventOutboxSyncer.kt and the view models that read their answers. Today's transport runs:
// start window, student events, NFC taps, locations, delays, completion, emergencies.
package stubs

import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

private const val VIEW = "transport.runs.view"
private const val OPERATE = "transport.runs.operate"

/** The caller's run: 404 outside the caller's school, 403 when another supervisor has it. */
internal fun Request.ownRun(
    id: String?, permission: String = VIEW,
    notFound: String = "TransportRun.NotFound", denied: String = "TransportRun.SupervisorAccessDenied",
): LiveRun {
    val run = st.runs[id]?.takeIf { it.tenantId == me.tenantId } ?: fail(404, notFound, "No such transport run.")
    if (run.route.supervisorId != me.user.id) fail(403, denied, "This run is assigned to another supervisor.")
    me.require(permission, denied)
    return run
}

private fun Request.name(studentId: String) = st.students[studentId]?.displayName
private fun Request.instant(value: String?, field: String): Instant =
    value?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: invalid(field, "$field must be an ISO-8601 UTC time.")

private fun Request.absenceJson(run: LiveRun, studentId: String) = st.absence(studentId, run.serviceDate, run.direction)?.json()

private fun Request.stopsJson(run: LiveRun) = run.stops.mapIndexed { i, stop ->
    obj("plannedStopId" to stop.id, "kind" to stop.kind, "sequence" to i + 1, "latitude" to stop.latitude,
        "longitude" to stop.longitude, "label" to stop.label,
        "students" to stop.students.map { obj("studentId" to it, "studentDisplayName" to name(it), "transportAbsence" to absenceJson(run, it)) })
}

private fun Request.earliestStart(run: LiveRun) = run.plannedStart.minus(st.rules.startWindowBeforeMinutes, ChronoUnit.MINUTES)
private fun Request.latestStart(run: LiveRun) = run.plannedStart.plus(st.rules.startWindowAfterMinutes, ChronoUnit.MINUTES)
private fun Request.reasonRequired(run: LiveRun) = run.status == "Scheduled" && (now < earliestStart(run) || now > latestStart(run))

/**
 * One summary for the three shapes the app reads (TransportRunSummary, AssignedTransportRunSummary,
 * ActiveTransportRunDetails); each ignores the others' keys.
 */
private fun Request.summaryJson(run: LiveRun): JsonObject {
    val route = run.route
    val riders = run.riders.values
    return obj(
        "id" to run.id, "transportRunId" to run.id, "serviceDate" to run.serviceDate, "direction" to run.direction,
        "origin" to run.origin, "status" to run.status, "phase" to run.phase, "title" to run.title,
        "effectiveStartAtUtc" to run.plannedStart, "earliestStartAtUtc" to earliestStart(run), "latestStartAtUtc" to latestStart(run),
        "startExceptionReasonRequired" to reasonRequired(run), "startedAtUtc" to run.startedAt, "completedAtUtc" to run.completedAt,
        "transportationPlanId" to route.planId, "routeId" to route.id, "plannedRouteId" to route.id, "plannedRouteName" to route.name,
        "vehicleId" to route.vehicleId, "vehicleDisplayName" to st.vehicles[route.vehicleId]?.displayName,
        "driverId" to route.driverId, "driverDisplayName" to st.drivers[route.driverId]?.displayName,
        "supervisorId" to route.supervisorId, "supervisorDisplayName" to st.accounts.find { it.id == route.supervisorId }?.displayName,
        "stopCount" to run.stops.size, "expectedStudentCount" to riders.count { it.isExpected },
        "notSeenCount" to riders.count { it.state == "NotSeen" }, "onBoardCount" to riders.count { it.state == "OnBoard" },
        "droppedOffCount" to riders.count { it.state == "DroppedOff" },
        "excusedStudentCount" to riders.count { it.isExpected && st.absence(it.studentId, run.serviceDate, run.direction) != null },
        "latestLocationAtUtc" to run.latestLocation?.get("occurredAtUtc"), "updatedAtUtc" to run.updatedAt, "version" to run.version,
    )
}

/** The run with its stops, students and geometry (active run and assigned details read it). */
private fun Request.detailsJson(run: LiveRun) = obj(
    "stops" to stopsJson(run), "roadGeometry" to roadGeometry(run.stops, run.stopRevision, st.now),
    "students" to run.riders.values.map { r ->
        obj("studentId" to r.studentId, "studentDisplayName" to name(r.studentId), "isExpected" to r.isExpected, "state" to r.state,
            "lastTapAtUtc" to r.lastAt, "lastEventAtUtc" to r.lastAt, "lastTapException" to r.exception, "lastEventException" to r.exception,
            "lastExceptionReason" to r.reason, "suggestedSequence" to r.sequence,
            "operationalOrderSource" to if (r.isExpected) "Approximate" else "Unplanned", "exitLocationAssessment" to r.assessment,
            "lastEventId" to r.lastEventId, "transportAbsence" to absenceJson(run, r.studentId))
    },
)

/** GET api/transport-runs/today?serviceDate&PageNumber&PageSize: the caller's runs of that day. */
internal fun Request.todayRuns(): Any {
    me.require(VIEW, "TransportRun.SupervisorAccessDenied")
    val date = query("serviceDate") ?: st.today
    val runs = st.runs.values.filter { it.tenantId == me.tenantId && it.route.supervisorId == me.user.id && it.serviceDate == date }
    return paged(runs.sortedBy { it.plannedStart }, page()) { summaryJson(it) }
}

/** GET api/transport-runs/active: 404 when the caller has no active run. */
internal fun Request.activeRun(): Any {
    me.require(VIEW, "TransportRun.SupervisorAccessDenied")
    val run = st.runs.values.find { it.tenantId == me.tenantId && it.route.supervisorId == me.user.id && it.status == "Active" }
        ?: fail(404, "TransportRun.NoActiveRun", "No run is active.")
    return summaryJson(run) + detailsJson(run)
}

/** GET api/transport-runs/{id}/assigned-details */
internal fun Request.assignedDetails(): Any {
    val run = ownRun(path("id"))
    return obj(
        "run" to summaryJson(run), "plannedStartAtUtc" to run.plannedStart, "startExceptionReason" to run.startReason,
        "completionExceptionReason" to run.completionReason, "latestLocation" to run.latestLocation,
    ) + detailsJson(run)
}

/** GET api/transport-runs/{id}: the run's stops and road geometry. */
internal fun Request.runSnapshot(): Any {
    val run = ownRun(path("id"))
    return obj("run" to obj("transportRunId" to run.id), "stops" to stopsJson(run), "roadGeometry" to roadGeometry(run.stops, run.stopRevision, st.now))
}

/** POST api/transport-runs/{id}/start: outside the start window a reason is required. */
internal fun Request.startRun(): Any {
    val run = ownRun(path("id"), OPERATE)
    if (run.status != "Scheduled") fail(409, "TransportRun.InvalidStatus", "Only a scheduled run can start.")
    if (st.runs.values.any { it.status == "Active" && it.tenantId == me.tenantId && it.route.supervisorId == me.user.id }) {
        fail(409, "TransportRun.SupervisorAlreadyHasActiveRun", "Another run is already active.")
    }
    val reason = body.str("startExceptionReason")?.trim()?.takeIf(String::isNotEmpty)
    if (reason != null && reason.length > 500) invalid("startExceptionReason", "The reason is at most 500 characters.")
    if (reason == null && reasonRequired(run)) {
        fail(400, "TransportRun.StartExceptionReasonRequired", "Starting outside the start window needs a reason.")
    }
    run.status = "Active"; run.phase = "Boarding"; run.startedAt = now; run.startReason = reason; run.touch(now)
    return obj("transportRunId" to run.id, "status" to run.status, "phase" to run.phase, "startedAtUtc" to now)
}

/** Where the student should leave the bus: the school on the way there, the own stop on the way back. */
private fun Request.assess(run: LiveRun, studentId: String, lat: Double?, lon: Double?, accuracy: Double?): JsonObject {
    val rules = st.rules
    val target = if (run.direction == "ToSchool") run.stops.find { it.kind == "School" } else run.stops.find { studentId in it.students }
    var distance: Double? = null
    val status = when {
        target == null -> "PlannedStopUnavailable"
        lat == null || lon == null -> "MissingLocation"
        accuracy != null && accuracy > rules.maximumAccuracyMeters -> "InsufficientAccuracy"
        else -> {
            val d = distanceMeters(lat, lon, target.latitude, target.longitude).also { distance = it }
            val margin = accuracy ?: 0.0
            when {
                d + margin <= rules.exitThresholdMeters -> "WithinThreshold"
                d - margin > rules.exitThresholdMeters -> "OutsideThreshold"
                else -> "UncertainDistance"
            }
        }
    }
    val outside = status == "OutsideThreshold"
    return obj(
        "status" to status, "exceptionCode" to if (outside) "DropOffOutsidePlannedStop" else null, "isException" to outside,
        "distanceMeters" to distance, "thresholdMeters" to rules.exitThresholdMeters, "accuracyMeters" to accuracy,
        "maximumAccuracyMeters" to rules.maximumAccuracyMeters,
        "plannedTarget" to target?.let { obj("source" to "PlannedStop", "name" to it.label, "kind" to it.kind, "latitude" to it.latitude, "longitude" to it.longitude) },
    )
}

/** Moves a student on (boarded or exited) and returns the exit assessment, if any. */
private fun Request.advance(run: LiveRun, rider: Rider, type: String, at: Instant, eventId: String, body: JsonObject): JsonObject? {
    rider.state = if (type == "Boarded") "OnBoard" else "DroppedOff"
    rider.lastAt = at; rider.lastEventId = eventId
    rider.exception = if (rider.isExpected) "None" else "UnexpectedStudent"
    run.touch(now)
    if (type != "Exited") return null
    run.phase = "DropOff"
    return assess(run, rider.studentId, body.num("latitude"), body.num("longitude"), body.num("accuracyMeters")).also { rider.assessment = it }
}

/** A manual student event, idempotent by clientEventId; shared by the direct call and the offline batch. */
internal fun Request.studentEvent(run: LiveRun, clientEventId: String, type: String?, occurredAtUtc: String?, event: JsonObject): JsonObject {
    val studentId = event.str("studentId") ?: invalid("studentId", "studentId is required.")
    run.events[clientEventId]?.let { old ->
        if (old.studentId != studentId || old.type != type) fail(409, "StudentEvent.ClientEventPayloadMismatch", "This clientEventId was used for another event.")
        return old.result.with("disposition" to "AlreadyProcessed")
    }
    if (type != "Boarded" && type != "Exited") fail(400, "invalid_payload", "eventType is Boarded or Exited.")
    val at = instant(occurredAtUtc, "occurredAtUtc")
    if (run.status != "Active") fail(409, "StudentEvent.RunNotActive", "The run is not active.")
    st.students[studentId]?.takeIf { it.tenantId == run.tenantId } ?: fail(404, "StudentEvent.StudentNotFound", "No such student in this school.")
    val reason = event.str("exceptionReason")?.trim()?.takeIf(String::isNotEmpty)
    val rider = run.riders[studentId]
        ?: if (reason == null) fail(400, "StudentEvent.ExceptionReasonRequired", "This student is not expected on the run; give a reason.") else Rider(studentId, false, null)
    if (rider.state != (if (type == "Boarded") "NotSeen" else "OnBoard")) {
        fail(409, "StudentEvent.InvalidTransition", "A student boards once, then exits once.")
    }
    if (rider.lastAt?.isAfter(at) == true) fail(409, "StudentEvent.OutOfOrder", "A later event exists for this student.")
    run.riders.putIfAbsent(studentId, rider)
    if (reason != null) rider.reason = reason
    val eventId = newId()
    val assessment = advance(run, rider, type, at, eventId, event)
    val result = obj(
        "clientEventId" to clientEventId, "eventId" to eventId, "disposition" to "Accepted", "studentId" to studentId,
        "eventType" to type, "exception" to rider.exception, "occurredAtUtc" to occurredAtUtc, "exceptionReason" to reason,
        "exitLocationAssessment" to assessment,
    )
    StudentEvent(eventId, studentId, type, result, assessment).let { run.events[clientEventId] = it; run.eventsById[eventId] = it }
    return result
}

/** POST api/transport-runs/{id}/student-events/manual */
internal fun Request.manualEvent(): Any =
    studentEvent(ownRun(path("id"), OPERATE), text("clientEventId"), body.str("eventType"), body.str("occurredAtUtc"), body)

/** POST api/transport-runs/{id}/nfc-taps: the card boards a student, a later tap lets them exit. */
internal fun Request.nfcTap(): Any {
    val run = ownRun(path("id"), OPERATE)
    val clientEventId = text("clientEventId")
    run.events[clientEventId]?.let { return it.result.with("disposition" to "AlreadyProcessed") }
    val at = instant(body.str("occurredAtUtc"), "occurredAtUtc")
    if (run.status != "Active") fail(409, "NfcTap.RunNotActive", "The run is not active.")
    val card = text("cardToken")
    val student = st.students.values.find { it.tenantId == run.tenantId && it.cardToken == card }
        ?: fail(404, "NfcTap.CardNotRecognized", "This card belongs to no student of this school.")
    val rider = run.riders.getOrPut(student.id) { Rider(student.id, false, null) }
    val recent = rider.lastAt?.let { Duration.between(it, at).seconds < st.rules.nfcDuplicateSeconds } == true
    val duplicate = rider.state == "DroppedOff" || (rider.state == "OnBoard" && recent)
    val type = if (rider.state == "NotSeen" || (rider.state == "OnBoard" && recent)) "Boarded" else "Exited"
    val tapId = newId()
    val assessment = if (duplicate) null else advance(run, rider, type, at, tapId, body)
    val result = obj(
        "clientEventId" to clientEventId, "tapId" to tapId, "disposition" to if (duplicate) "Duplicate" else "Accepted",
        "studentId" to student.id, "type" to type, "exception" to rider.exception, "occurredAtUtc" to body.str("occurredAtUtc"),
        "exitLocationAssessment" to assessment,
    )
    StudentEvent(tapId, student.id, type, result, assessment).let { run.events[clientEventId] = it; if (!duplicate) run.eventsById[tapId] = it }
    return result
}

/** POST …/student-events/{eventId}/exit-location-explanation: once, for an exit outside the planned stop. */
internal fun Request.recordExplanation(): Any {
    val run = ownRun(path("id"), OPERATE)
    val event = run.eventsById[path("eventId")] ?: fail(404, "ExitExplanation.EventNotFound", "No such student event.")
    if (event.assessment?.bool("isException") != true) fail(409, "ExitExplanation.NotRequired", "This exit needs no explanation.")
    val reason = text("reason").trim()
    if (reason.length > 500) invalid("reason", "The reason is at most 500 characters.")
    if (event.id in run.explanations) fail(409, "ExitExplanation.AlreadyRecorded", "An explanation was already recorded.")
    return obj("studentEventId" to event.id, "reason" to reason, "recordedAtUtc" to now).also { run.explanations[event.id] = it }
}

internal fun Request.getExplanation(): Any =
    ownRun(path("id")).explanations[path("eventId")] ?: fail(404, "ExitExplanation.NotFound", "No explanation was recorded.")

/** GET …/manual-student-candidates: students of the school who are not on the run's roster. */
internal fun Request.manualCandidates(): Any {
    val run = ownRun(path("id"), OPERATE)
    return st.students.values.filter { it.tenantId == run.tenantId && it.id !in run.riders }.sortedBy { it.displayName }.map {
        obj("studentId" to it.id, "displayName" to it.displayName, "studentNumber" to it.studentNumber, "gradeName" to it.gradeName, "className" to it.className)
    }
}

/** POST api/transport-runs/{id}/locations: one ping, idempotent by clientEventId. */
internal fun Request.recordLocation(): Any {
    val run = ownRun(path("id"), OPERATE)
    val clientEventId = text("clientEventId")
    run.pings[clientEventId]?.let { return it.with("alreadyProcessed" to true) }
    val lat = body.num("latitude"); val lon = body.num("longitude")
    if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) invalid("latitude", "latitude and longitude must be valid coordinates.")
    val at = instant(body.str("occurredAtUtc"), "occurredAtUtc")
    if (run.status != "Active") fail(409, "TransportRun.RunNotActive", "The run is not active.")
    val result = obj("clientEventId" to clientEventId, "locationPingId" to newId(), "alreadyProcessed" to false, "occurredAtUtc" to body.str("occurredAtUtc"))
    run.pings[clientEventId] = result
    if (run.latestLocation?.str("occurredAtUtc")?.let { Instant.parse(it).isAfter(at) } != true) {
        run.latestLocation = obj("latitude" to lat, "longitude" to lon, "accuracyMeters" to body.num("accuracyMeters"),
            "speedMetersPerSecond" to body.num("speedMetersPerSecond"), "headingDegrees" to body.num("headingDegrees"), "occurredAtUtc" to at)
    }
    return result
}

/** POST api/transport-runs/{id}/delay-notices: 1–1440 minutes, a reason of 1–500 characters. */
internal fun Request.delayNotice(): Any {
    val run = ownRun(path("id"), OPERATE)
    val clientEventId = text("clientEventId")
    val minutes = body.long("delayMinutes")?.toInt()
    val reason = body.str("reason")?.trim().orEmpty()
    run.delays[clientEventId]?.let { old ->
        if (old.long("delayMinutes")?.toInt() != minutes || old.str("reason") != reason) fail(409, "TransportRunDelay.ClientEventConflict", "This clientEventId was used for another notice.")
        return old.with("alreadyProcessed" to true)
    }
    if (run.status != "Active") fail(409, "TransportRunDelay.ActiveRunRequired", "Only an active run can report a delay.")
    if (minutes == null || minutes !in 1..1440) fail(400, "TransportRunDelay.InvalidDuration", "The delay is 1 to 1440 minutes.")
    if (reason.length !in 1..500) fail(400, "TransportRunDelay.InvalidReason", "The reason is 1 to 500 characters.")
    // Students still waiting or on board, and not excused; each student has one guardian here.
    val affected = run.riders.values.count { it.isExpected && it.state != "DroppedOff" && st.absence(it.studentId, run.serviceDate, run.direction) == null }
    return obj(
        "delayNoticeId" to newId(), "transportRunId" to run.id, "delayMinutes" to minutes, "reason" to reason,
        "affectedStudentCount" to affected, "recipientGuardianCount" to affected, "createdAtUtc" to now, "alreadyProcessed" to false,
    ).also { run.delays[clientEventId] = it }
}

/** GET …/completion-requirements */
internal fun Request.completionRequirements(): Any {
    val run = ownRun(path("id"))
    val vehicle = st.vehicles[run.route.vehicleId]
    return obj("transportRunId" to run.id, "vehicleId" to vehicle?.id, "status" to run.status,
        "requireVehicleQrScan" to (vehicle?.requireQrScan ?: false), "vehicleQrVerifiedAtUtc" to run.qrVerifiedAt)
}

/** POST …/complete: checks the vehicle's QR code when required, and a reason when students remain on board. */
internal fun Request.completeRun(): Any {
    val run = ownRun(path("id"), OPERATE)
    if (run.status != "Active") fail(409, "TransportRun.RunNotActive", "Only an active run can be completed.")
    val remaining = run.riders.values.count { it.state == "OnBoard" }
    val reason = body.str("completionExceptionReason")?.trim()?.takeIf(String::isNotEmpty)
    if (remaining > 0 && (body.bool("confirmStudentsRemaining") != true || reason == null)) {
        fail(400, "TransportRun.CompletionExceptionReasonRequired", "Students are still on board; confirm and give a reason.")
    }
    val vehicle = st.vehicles[run.route.vehicleId]
    if (vehicle != null && vehicle.requireQrScan) {
        if (vehicle.qrCode == null) fail(409, "VehicleCompletionQr.NotConfigured", "The vehicle has no QR code.")
        val scanned = body.str("vehicleQrCode")?.trim()
        if (scanned.isNullOrEmpty()) fail(400, "TransportRun.VehicleQrScanRequired", "Scan the vehicle's QR code.")
        if (scanned != vehicle.qrCode) fail(400, "TransportRun.VehicleQrCodeInvalid", "The code is not this run's vehicle.")
        run.qrVerifiedAt = now
    }
    run.status = "Completed"; run.completedAt = now; run.completionReason = reason; run.touch(now)
    return obj("transportRunId" to run.id, "status" to run.status, "completedAtUtc" to now, "studentsRemainingCount" to remaining,
        "completionExceptionReason" to reason, "vehicleQrVerifiedAtUtc" to run.qrVerifiedAt)
}

/** POST api/offline-events/batch: each event gets its own disposition; failures are Rejected, not errors. */
internal fun Request.offlineEvents(): Any {
    me.require(OPERATE, "TransportRun.SupervisorAccessDenied")
    val events = (body["events"] as? JsonArray)?.map { it as? JsonObject ?: JsonObject(emptyMap()) } ?: invalid("events", "events is required.")
    if (events.size > 100) invalid("events", "At most 100 events per batch.")
    val seen = HashSet<String>()
    return obj("results" to events.map { event ->
        val clientEventId = event.str("clientEventId").orEmpty()
        if (!seen.add(clientEventId)) return@map obj("clientEventId" to clientEventId, "disposition" to "Duplicate")
        try {
            if (clientEventId.isBlank()) invalid("clientEventId", "clientEventId is required.")
            if (event.str("eventType") != "transport_run.manual_student_event") fail(400, "unsupported_event_type", "Unsupported event type.")
            val payload = event["payload"] as? JsonObject ?: fail(400, "invalid_payload", "payload is required.")
            val run = ownRun(payload.str("transportRunId"), OPERATE)
            val result = studentEvent(run, clientEventId, payload.str("eventType"), event.str("occurredAtUtc"), payload)
            obj("clientEventId" to clientEventId, "disposition" to result["disposition"], "studentEvent" to obj(
                "eventId" to result["eventId"], "studentId" to result["studentId"], "eventType" to result["eventType"],
                "exitLocationAssessment" to result["exitLocationAssessment"]))
        } catch (rejected: Fail) {
            obj("clientEventId" to clientEventId, "disposition" to "Rejected", "errorCode" to rejected.code, "error" to rejected.message)
        }
    })
}

// ---- emergencies --------------------------------------------------------------------------------

private fun Request.emergencyJson(e: Emergency): JsonObject {
    val run = st.runs.getValue(e.runId)
    return obj(
        "emergency" to obj(
            "id" to e.id, "transportRunId" to e.runId, "status" to e.status, "version" to e.version, "occurredAtUtc" to e.occurredAt,
            "receivedAtUtc" to e.receivedAt, "vehicleDisplayName" to st.vehicles[run.route.vehicleId]?.displayName,
            "supervisorDisplayName" to st.accounts.find { it.id == run.route.supervisorId }?.displayName,
            "routeDisplayName" to run.route.name, "onBoardCount" to e.snapshot["onBoardStudents"].let { (it as? JsonArray)?.size ?: 0 },
        ),
        "snapshot" to e.snapshot, "latestLocation" to e.location, "acknowledgedAtUtc" to e.ackAt, "acknowledgedByDisplayName" to e.ackBy,
        "resolvedAtUtc" to e.resolvedAt, "resolvedByDisplayName" to e.resolvedBy, "resolutionNote" to e.note, "wasFalseAlarm" to e.falseAlarm,
    )
}

private fun Request.emergencyRun() = ownRun(path("id"), OPERATE, "Emergency.NotFound", "Emergency.AccessDenied")

/** POST api/transport-runs/{runId}/emergencies: one open emergency per run, idempotent by clientEventId. */
internal fun Request.raiseEmergency(): Any {
    val run = emergencyRun()
    val clientEventId = text("clientEventId")
    val occurredAt = body.str("occurredAtUtc")
    st.emergencies.find { it.tenantId == me.tenantId && it.clientEventId == clientEventId }?.let { old ->
        if (old.runId != run.id || old.occurredAt != occurredAt) fail(409, "Emergency.ClientEventConflict", "This clientEventId was used for another emergency.")
        return obj("incident" to emergencyJson(old), "alreadyProcessed" to true)
    }
    if (occurredAt == null || runCatching { Instant.parse(occurredAt) }.isFailure) fail(400, "Emergency.InvalidRequest", "occurredAtUtc must be an ISO-8601 UTC time.")
    if (run.status != "Active") fail(409, "Emergency.ActiveRunRequired", "Only an active run can raise an emergency.")
    if (st.emergencies.any { it.runId == run.id && it.status != "Resolved" }) fail(409, "Emergency.OpenIncidentExists", "An emergency is already open for this run.")
    val onBoard = run.riders.values.filter { it.state == "OnBoard" }.map { obj("studentId" to it.studentId, "displayName" to name(it.studentId)) }
    val emergency = Emergency(newId(), me.tenantId, run.id, clientEventId, occurredAt, now,
        obj("phase" to run.phase, "onBoardStudents" to onBoard), run.latestLocation)
    st.emergencies += emergency
    return obj("incident" to emergencyJson(emergency), "alreadyProcessed" to false)
}

/** GET api/transport-runs/{runId}/emergencies/open: 204 when none is open. */
internal fun Request.openEmergency(): Any? {
    val run = emergencyRun()
    return st.emergencies.lastOrNull { it.runId == run.id && it.status != "Resolved" }?.let { emergencyJson(it) }
}

/** GET api/transport-emergencies/{id} */
internal fun Request.emergencyDetails(): Any {
    val emergency = st.emergencies.find { it.id == path("emergencyId") && it.tenantId == me.tenantId }
        ?.takeIf { st.runs.getValue(it.runId).route.supervisorId == me.user.id } ?: fail(404, "Emergency.NotFound", "No such emergency.")
    return emergencyJson(emergency)
}

/** POST stub/emergencies/{id} (stub control): the school staff acknowledges or resolves an emergency. */
internal fun Request.updateEmergency(): Any {
    val emergency = st.emergencies.find { it.id == path("emergencyId") } ?: fail(404, "Emergency.NotFound")
    val by = body.str("by") ?: "School office"
    when (text("status")) {
        "Acknowledged" -> { emergency.ackAt = now; emergency.ackBy = by }
        "Resolved" -> { emergency.resolvedAt = now; emergency.resolvedBy = by; emergency.note = body.str("note"); emergency.falseAlarm = body.bool("wasFalseAlarm") ?: false }
        else -> invalid("status", "status is Acknowledged or Resolved.")
    }
    emergency.status = text("status"); emergency.version++
    return emergencyJson(emergency)
}
