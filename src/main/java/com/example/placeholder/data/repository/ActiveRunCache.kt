package com.example.placeholder.data.repository

import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.OfflineStudentEventResult
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.settings.PrefManager
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Holds at most one run per account and tenant pair. It persists to preferences when a store is
 * given, otherwise it keeps the list in memory only.
 */
class ActiveRunCache(private val preferences: PrefManager? = null) {
    private val json =
        Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    private var memory: List<CachedActiveRun> = emptyList()

    /**
     * findLast makes the latest entry win if duplicates ever exist.
     */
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
        // Only Active runs are stored, so saving any other status removes the entry, just like
        // clear.
        val activeRun = run?.takeIf { it.status == TransportRunStatus.Active }
        // Read before writing so the prior snapshot is still available.
        val previous = read(active)
        // Reuse the old stops only when both the run id and the route id match. A payload without
        // stops then keeps the roster instead of wiping it.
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
        // Events from another account or tenant never touch this session's run.
        if (session?.userAccountId != event.userAccountId || session.tenantId != event.tenantId) {
            return
        }
        val active = read(session) ?: return
        save(session, active.withAcceptedManualEvent(event, result))
    }

    fun clear(session: AuthSession?) = save(session, null)

    fun invalidateRun(
        session: AuthSession?,
        transportRunId: String,
    ) {
        if (read(session)?.transportRunId == transportRunId) {
            clear(session)
        }
    }

    private fun all(): List<CachedActiveRun> =
        preferences?.let {
            // Unreadable or corrupt JSON yields an empty list, so the next save overwrites it.
            runCatching {
                it.activeRunSnapshots?.let { snapshots ->
                    json.decodeFromString<List<CachedActiveRun>>(snapshots)
                }
            }
                .getOrNull()
                .orEmpty()
        } ?: memory
}
