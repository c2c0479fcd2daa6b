/*
 * Caches the active transport run per account and school, as a JSON list in preferences when a
 * PrefManager is given and in memory otherwise. Each read decodes the whole list and takes the
 * last entry matching the session. Each save drops the session's entry and adds at most one new
 * one. rememberAcceptedEvent folds an accepted manual event into the cached run through
 * withAcceptedManualEvent and saves the result. invalidateRun clears the entry only when its run
 * id matches.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentState
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.ManualStudentEventType
import com.example.placeholder.data.models.OfflineStudentEventResult
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.settings.PrefManager
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ActiveRunCache(private val preferences: PrefManager? = null) {
    private val json =
        Json {
            // Snapshots still decode if fields are added later, and null fields are left out when
            // writing.
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    /**
     * Used only when no preference store was given.
     */
    private var memory: List<CachedActiveRun> = emptyList()

    fun read(session: AuthSession?): ActiveTransportRunDetails? =
        session?.let { active ->
            all().findLast { it.account == active.userAccountId && it.school == active.tenantId }?.run
        }

    fun save(
        session: AuthSession?,
        run: ActiveTransportRunDetails?,
    ) {
        val active = session ?: return
        val remaining =
            all().filterNot {
                it.account == active.userAccountId && it.school == active.tenantId
            }
        // A run that is not Active becomes null, so saving it removes the session's entry.
        val activeRun = run?.takeIf { it.status == TransportRunStatus.Active }
        // This read happens before the store is written, so it returns the previous snapshot.
        val previous = read(active)
        // Stops carry over only from the same run on the same effective route, and only when the
        // new run has none.
        val roster =
            previous?.takeIf {
                it.transportRunId == activeRun?.transportRunId &&
                    it.effectiveRouteId == activeRun?.effectiveRouteId
            }
        val cachedRun =
            activeRun?.let { activeRun ->
                activeRun.copy(stops = activeRun.stops ?: roster?.stops)
            }
        val next =
            remaining +
                listOfNotNull(
                    cachedRun?.let {
                        CachedActiveRun(active.userAccountId, active.tenantId, it)
                    },
                )
        // With a preference store, the whole list is rewritten as JSON. Without one, it replaces
        // the in-memory list.
        val store = preferences
        if (store != null) {
            store.activeRunSnapshots = json.encodeToString(next)
        } else {
            memory = next
        }
    }

    fun rememberAcceptedEvent(
        session: AuthSession?,
        event: ManualStudentEventOutboxRecord,
        result: OfflineStudentEventResult?,
    ) {
        // Events from another account or school are ignored, and a null session returns here too.
        if (session?.userAccountId != event.userAccountId || session.tenantId != event.tenantId) {
            return
        }
        val active = read(session) ?: return
        save(session, active.withAcceptedManualEvent(event, result))
    }

    /**
     * Saving null removes the entry without adding a new one.
     */
    fun clear(session: AuthSession?) = save(session, null)

    fun invalidateRun(
        session: AuthSession?,
        transportRunId: String,
    ) {
        if (read(session)?.transportRunId == transportRunId) {
            clear(session)
        }
    }

    /**
     * Missing or undecodable JSON gives an empty list instead of an error.
     */
    private fun all(): List<CachedActiveRun> =
        preferences?.let {
            runCatching {
                it.activeRunSnapshots?.let { snapshots ->
                    json.decodeFromString<List<CachedActiveRun>>(snapshots)
                }
            }
                .getOrNull()
                .orEmpty()
        } ?: memory
}

@OptIn(ExperimentalTime::class)
internal fun ActiveTransportRunDetails.withAcceptedManualEvent(
    event: ManualStudentEventOutboxRecord,
    result: OfflineStudentEventResult?,
): ActiveTransportRunDetails {
    // Events for another run, or a result about a different student, leave the run unchanged.
    if (
        transportRunId != event.transportRunId ||
        (result != null && result.studentId != event.studentId)
    ) {
        return this
    }

    val currentStudents = students ?: emptyList()
    val currentStudent = currentStudents.firstOrNull { it.studentId == event.studentId }
    // A student whose last tap is later than the event (10:05Z against 10:00Z) keeps their state.
    // A timestamp that fails to parse counts as not newer.
    val hasNewerTerminalFact =
        currentStudent?.lastTapAtUtc?.let { current ->
            runCatching {
                Instant.parse(current) > Instant.parse(event.occurredAtUtc)
            }.getOrDefault(false)
        } == true
    if (hasNewerTerminalFact) {
        return this
    }

    // A student missing from the roster is added as unexpected, starting from NotSeen.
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
    // The on-board count is recomputed from the updated list. Two students on board plus one new
    // boarding gives 3.
    return copy(
        onBoardCount = nextStudents.count { it.state == ActiveTransportRunStudentState.OnBoard },
        students = nextStudents,
    )
}
