/*
 * Keeps snapshots of run summaries keyed by user account, tenant and service date. When a
 * PrefManager is given they are stored as one JSON list in a preference string, and otherwise in a
 * list in memory. read, save and invalidate each load the whole list through all() and write it
 * back through saveAll(), so every change rewrites the full list. A null session makes read return
 * null and the other calls do nothing.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.settings.PrefManager

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class TodayRunsCache(
    private val preferences: PrefManager? = null,
) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /**
     * Backing list used only when preferences is null, so its contents last only as long as this
     * instance.
     */
    private var memory = listOf<CachedTodayRuns>()

    fun read(session: AuthSession?, serviceDate: String): CachedTodayRuns? {
        if (session == null) return null
        // save keeps at most one entry per user, tenant and date, so this normally finds the
        // single match, and the last one wins if duplicates exist.
        return all().lastOrNull {
            it.userAccountId == session.userAccountId &&
                it.tenantId == session.tenantId &&
                it.serviceDate == serviceDate
        }
    }

    fun save(
        session: AuthSession?,
        serviceDate: String,
        runs: List<TransportRunSummary>,
        savedAtUtc: String,
    ) {
        if (session == null) return
        val snapshot = CachedTodayRuns(
            userAccountId = session.userAccountId,
            tenantId = session.tenantId,
            serviceDate = serviceDate,
            savedAtUtc = savedAtUtc,
            runs = runs,
        )
        // Drops any entry with the same key before appending, so a save replaces the old snapshot
        // and moves it to the end.
        saveAll(
            all().filterNot {
                it.userAccountId == snapshot.userAccountId &&
                    it.tenantId == snapshot.tenantId &&
                    it.serviceDate == snapshot.serviceDate
            } + snapshot,
        )
    }

    fun invalidate(session: AuthSession?, serviceDate: String) {
        if (session == null) return
        saveAll(all().filterNot {
            it.userAccountId == session.userAccountId &&
                it.tenantId == session.tenantId &&
                it.serviceDate == serviceDate
        })
    }

    private fun all(): List<CachedTodayRuns> {
        val store = preferences ?: return memory
        // Malformed or unreadable JSON yields an empty list, so the next save overwrites whatever
        // was stored.
        return runCatching {
            store.todayRunsSnapshots
                ?.let { json.decodeFromString(ListSerializer(CachedTodayRuns.serializer()), it) }
                ?: emptyList()
        }.getOrDefault(emptyList())
    }

    private fun saveAll(value: List<CachedTodayRuns>) {
        val store = preferences
        if (store != null) {
            // An empty list clears the preference to null instead of storing an empty JSON array,
            // and all() reads null back as empty.
            store.todayRunsSnapshots = if (value.isEmpty()) null else json.encodeToString(ListSerializer(CachedTodayRuns.serializer()), value)
        } else {
            memory = value
        }
    }
}
