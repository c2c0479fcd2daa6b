/*
 * Holds planned route details for the map, one entry per user, tenant and route. It uses the same
 * cycle as the geometry cache: each public call loads every entry through all(), and save and
 * clear write the filtered list back through saveAll(). savedAtUtc is stored exactly as passed and
 * plays no part in lookup or replacement.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.models.AssignedPlannedRouteDetails
import com.example.placeholder.settings.PrefManager
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Caches planned route details for the map. Every operation is scoped to the
 * session's user and tenant.
 */
class RouteMapCache(
    private val preferences: PrefManager? = null,
) {
    /**
     * Extra keys in stored JSON are ignored. explicitNulls keeps its default here, so null fields
     * are written out.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private var memory: List<CachedRouteMap> = emptyList()

    fun read(session: AuthSession?, plannedRouteId: String): CachedRouteMap? {
        if (session == null) return null
        val accountId = session.userAccountId
        // Both the entry's key and the route id inside its details must equal the requested id, so
        // an entry whose details disagree with its key is never returned.
        return all().lastOrNull {
            it.userAccountId == accountId &&
                it.tenantId == session.tenantId &&
                it.plannedRouteId == plannedRouteId &&
                it.details.plannedRouteId == plannedRouteId
        }
    }

    fun save(session: AuthSession?, details: AssignedPlannedRouteDetails, savedAtUtc: String) {
        if (session == null) return
        val accountId = session.userAccountId
        // The key is taken from details.plannedRouteId, so read finds this entry only under that
        // id.
        val next = CachedRouteMap(
            userAccountId = accountId,
            tenantId = session.tenantId,
            plannedRouteId = details.plannedRouteId,
            savedAtUtc = savedAtUtc,
            details = details,
        )
        // A second save for the same route replaces the first entry, whatever the two savedAtUtc
        // values are, and the new entry goes to the end.
        saveAll(
            all().filterNot {
                it.userAccountId == next.userAccountId && it.tenantId == next.tenantId &&
                    it.plannedRouteId == next.plannedRouteId
            } + next,
        )
    }

    fun clear(session: AuthSession?) {
        if (session == null) return
        val accountId = session.userAccountId
        saveAll(all().filterNot { it.userAccountId == accountId && it.tenantId == session.tenantId })
    }

    private fun all(): List<CachedRouteMap> {
        val current = preferences
        return if (current != null) {
            // A missing or undecodable stored value reads as an empty list instead of throwing.
            runCatching {
                current.routeMapSnapshots
                    ?.let { json.decodeFromString(ListSerializer(CachedRouteMap.serializer()), it) }
                    .orEmpty()
            }.getOrDefault(emptyList())
        } else {
            memory
        }
    }

    private fun saveAll(value: List<CachedRouteMap>) {
        val current = preferences
        if (current != null) {
            // Saving an empty list clears the preference to null.
            current.routeMapSnapshots = value.takeIf { it.isNotEmpty() }
                ?.let { json.encodeToString(ListSerializer(CachedRouteMap.serializer()), it) }
        } else {
            // Without preferences, the entries exist only in this instance's memory.
            memory = value
        }
    }
}
