/*
 * Stores assigned route summaries per user account and tenant, either in memory or as one JSON
 * list in preferences when a store is given. Each public call reads the whole list through all()
 * and writes it back through saveAll(), so save replaces the session's entry and clear drops it. A
 * null session makes every call a no-op.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.models.AssignedPlannedRouteSummary
import com.example.placeholder.settings.PrefManager
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class AssignedRoutesCache(
    private val preferences: PrefManager? = null,
) {
    /**
     * Unknown keys are ignored so snapshots with extra fields still decode, and with explicitNulls
     * off null fields are left out when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * This list is used only when no preferences store was given.
     */
    private var memory: List<CachedAssignedRoutes> = emptyList()

    fun read(session: AuthSession?): CachedAssignedRoutes? {
        if (session == null) {
            return null
        }

        // Only snapshots written with contract version 1 are used.
        return all().lastOrNull { cached ->
            cached.userAccountId == session.userAccountId &&
                cached.tenantId == session.tenantId &&
                cached.contractVersion == 1
        }
    }

    fun save(session: AuthSession?, routes: List<AssignedPlannedRouteSummary>, savedAtUtc: String) {
        if (session == null) {
            return
        }

        val next = CachedAssignedRoutes(
            userAccountId = session.userAccountId,
            tenantId = session.tenantId,
            savedAtUtc = savedAtUtc,
            routes = routes,
            contractVersion = 1,
        )

        // The session's old entry is removed before the new one is appended, so each user and
        // tenant keeps at most one entry, and it sits last where lastOrNull in read finds it.
        saveAll(
            all().filterNot { cached ->
                cached.userAccountId == session.userAccountId &&
                    cached.tenantId == session.tenantId
            } + next,
        )
    }

    fun clear(session: AuthSession?) {
        if (session == null) {
            return
        }

        saveAll(
            all().filterNot { cached ->
                cached.userAccountId == session.userAccountId &&
                    cached.tenantId == session.tenantId
            },
        )
    }

    private fun all(): List<CachedAssignedRoutes> {
        val store = preferences
        if (store == null) {
            return memory
        }

        // Any read or decode failure gives an empty list, so a corrupt snapshot looks like an
        // empty cache and is replaced on the next save.
        return runCatching {
            val snapshot = store.assignedRoutesSnapshots
            if (snapshot == null) {
                emptyList()
            } else {
                json.decodeFromString(
                    ListSerializer(CachedAssignedRoutes.serializer()),
                    snapshot,
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun saveAll(value: List<CachedAssignedRoutes>) {
        val store = preferences
        if (store == null) {
            memory = value
            return
        }

        // An empty list clears the stored value instead of writing an empty JSON array.
        store.assignedRoutesSnapshots = if (value.isEmpty()) {
            null
        } else {
            json.encodeToString(
                ListSerializer(CachedAssignedRoutes.serializer()),
                value,
            )
        }
    }
}
