/*
 * Caches the latest manual student candidate list for each account, tenant and transport run,
 * stored as a JSON list in preferences or kept in memory when no preferences are given. save
 * removes any entry with the same three keys and appends the new one, read returns the last
 * matching entry, and clear drops every run for the session's account and tenant. A null session
 * turns reads into null and writes into no-ops, and a stored list that fails to decode reads as
 * empty.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.models.ManualStudentCandidate
import com.example.placeholder.settings.PrefManager
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ManualStudentCandidatesCache(
    private val preferences: PrefManager? = null,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Used only when preferences is null.
     */
    private var memory: List<CachedManualStudentCandidates> = emptyList()

    fun read(
        session: AuthSession?,
        transportRunId: String,
    ): CachedManualStudentCandidates? {
        val currentSession = session ?: return null
        // Because save removes an older entry with the same key before appending, at most one
        // entry matches; lastOrNull would still prefer the newest.
        return all()
            .lastOrNull { entry ->
                entry.userAccountId == currentSession.userAccountId &&
                    entry.tenantId == currentSession.tenantId &&
                    entry.transportRunId == transportRunId
            }
    }

    fun save(
        session: AuthSession?,
        transportRunId: String,
        candidates: List<ManualStudentCandidate>,
        savedAtUtc: String,
    ) {
        val currentSession = session ?: return
        val nextEntry = CachedManualStudentCandidates(
            userAccountId = currentSession.userAccountId,
            tenantId = currentSession.tenantId,
            transportRunId = transportRunId,
            savedAtUtc = savedAtUtc,
            candidates = candidates,
        )
        // For example, saving run R twice leaves one entry for R, holding the second candidates
        // and savedAtUtc, at the end of the list.
        saveAll(
            all().filterNot { entry ->
                entry.userAccountId == nextEntry.userAccountId &&
                    entry.tenantId == nextEntry.tenantId &&
                    entry.transportRunId == nextEntry.transportRunId
            } + nextEntry,
        )
    }

    /**
     * Removes every transport run's entry for the session's account and tenant, leaving other
     * accounts and tenants cached.
     */
    fun clear(session: AuthSession?) {
        val currentSession = session ?: return
        saveAll(
            all().filterNot { entry ->
                entry.userAccountId == currentSession.userAccountId &&
                    entry.tenantId == currentSession.tenantId
            },
        )
    }

    private fun all(): List<CachedManualStudentCandidates> {
        if (preferences != null) {
            return runCatching {
                preferences?.manualStudentCandidateSnapshots
                    ?.let {
                        json.decodeFromString(
                            ListSerializer(CachedManualStudentCandidates.serializer()),
                            it,
                        )
                    }
                    .orEmpty()
            }.getOrDefault(emptyList())
        }
        return memory
    }

    private fun saveAll(value: List<CachedManualStudentCandidates>) {
        if (preferences != null) {
            // An empty list is stored as null, which all() reads back as empty.
            preferences.manualStudentCandidateSnapshots = value
                .takeIf { it.isNotEmpty() }
                ?.let {
                    json.encodeToString(
                        ListSerializer(CachedManualStudentCandidates.serializer()),
                        it,
                    )
                }
        } else {
            memory = value
        }
    }
}
