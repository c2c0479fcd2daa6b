/*
 * Takes absence pushes and invalidates the cached run and that service date's run list for the
 * current session. It then publishes the push as a new state. Callers pass either raw push data or
 * an already parsed payload. Observers read state or updates.
 */
package com.example.placeholder.notifications

import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.repository.ActiveRunCache
import com.example.placeholder.data.repository.TodayRunsCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.mapNotNull

class TransportAbsencePushCoordinator(
    private val sessionManager: SessionManager,
    private val activeRunCache: ActiveRunCache,
    private val todayRunsCache: TodayRunsCache
) {
    /**
     * revision rises by one per push, so two identical payloads still differ, and the StateFlow,
     * which skips equal values, emits both.
     */
    private val _state = MutableStateFlow(TransportAbsencePushState())
    val state: StateFlow<TransportAbsencePushState> = _state
    /** Each push handled after collection starts; the current state is skipped. */
    val updates: Flow<StudentTransportAbsencePush> = _state.drop(1).mapNotNull { it.latest }

    /**
     * Unparseable data returns null and touches neither the caches nor the state.
     */
    fun handle(data: Map<String, String?>): StudentTransportAbsencePush? =
        parseStudentTransportAbsencePush(data)?.also(::handle)

    fun handle(payload: StudentTransportAbsencePush) {
        val session = sessionManager.currentSession()
        activeRunCache.invalidateRun(session, payload.transportRunId)
        todayRunsCache.invalidate(session, payload.serviceDate)
        // Set only after both invalidations, so collectors reacting to it see caches that have
        // already been invalidated.
        _state.value = TransportAbsencePushState(
            revision = _state.value.revision + 1,
            latest = payload
        )
    }
}
