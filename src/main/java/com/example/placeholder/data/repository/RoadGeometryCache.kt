/*
 * Keeps one list of road geometry entries and lets callers look up, replace or drop a session's
 * entries. Every public call loads the whole list through all(). save and clear then filter it and
 * write the whole list back through saveAll(), so the JSON encoding is shared by both paths. A
 * missing session or stop revision makes each call return early without touching storage.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.models.RoadGeometry
import com.example.placeholder.data.models.isRenderableRoadPolyline
import com.example.placeholder.settings.PrefManager
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Caches renderable road geometry per user, tenant, planned route and stop revision.
 * Stores the list in preferences when available, otherwise keeps it in memory.
 */
class RoadGeometryCache(
    private val preferences: PrefManager? = null,
) {
    /**
     * Extra keys in stored JSON are ignored on decode, and with explicitNulls off, null properties
     * are left out of the encoded text.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * Used only when preferences is null, so these entries last only as long as this instance.
     */
    private var memory: List<CachedRoadGeometry> = emptyList()

    fun read(session: AuthSession?, plannedRouteId: String, stopRevision: Long?): RoadGeometry? {
        // A null revision can match no entry, so the lookup stops before reading storage.
        val revision = stopRevision ?: return null
        if (session == null) return null
        val accountId = session.userAccountId
        // lastOrNull takes the newest match, though save already removes older entries with the
        // same key.
        return all().lastOrNull {
            it.userAccountId == accountId &&
                it.tenantId == session.tenantId &&
                it.plannedRouteId == plannedRouteId &&
                it.stopRevision == revision
        }?.geometry
    }

    fun save(session: AuthSession?, plannedRouteId: String, geometry: RoadGeometry?) {
        if (session == null) return
        val accountId = session.userAccountId
        // Nothing is stored for a null geometry, one without its own stopRevision, or one
        // isRenderableRoadPolyline rejects. The key's revision comes from the geometry, and read
        // later compares it with the caller's stopRevision.
        val target = geometry ?: return
        val revision = target.stopRevision ?: return
        if (!target.isRenderableRoadPolyline()) return
        val saved = CachedRoadGeometry(
            userAccountId = accountId,
            tenantId = session.tenantId,
            plannedRouteId = plannedRouteId,
            stopRevision = revision,
            geometry = target,
        )
        // Entries with the same user, tenant, route and revision are replaced. Other revisions
        // stay: with cached revisions 3 and 4, saving 4 again leaves 3 and the new 4.
        saveAll(
            all().filterNot {
                it.userAccountId == accountId &&
                    it.tenantId == session.tenantId &&
                    it.plannedRouteId == plannedRouteId &&
                    it.stopRevision == revision
            } + saved,
        )
    }

    fun clear(session: AuthSession?) {
        if (session == null) return
        val accountId = session.userAccountId
        // Removes every route and revision for this user and tenant and keeps other users'
        // entries.
        saveAll(
            all().filterNot {
                it.userAccountId == accountId && it.tenantId == session.tenantId
            },
        )
    }

    private fun all(): List<CachedRoadGeometry> {
        val current = preferences
        return if (current != null) {
            // Any read or decode failure gives an empty list, so a corrupt stored value acts as an
            // empty cache until the next save overwrites it.
            runCatching {
                current.roadGeometrySnapshots
                    ?.let { json.decodeFromString(ListSerializer(CachedRoadGeometry.serializer()), it) }
                    .orEmpty()
            }.getOrDefault(emptyList())
        } else {
            memory
        }
    }

    private fun saveAll(value: List<CachedRoadGeometry>) {
        val current = preferences
        if (current != null) {
            // An empty list is stored as null instead of an empty JSON array, and all() reads null
            // back as empty.
            current.roadGeometrySnapshots = value.takeIf { it.isNotEmpty() }
                ?.let { json.encodeToString(ListSerializer(CachedRoadGeometry.serializer()), it) }
        } else {
            memory = value
        }
    }
}
