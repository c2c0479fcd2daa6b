/*
 * Stores emergency records as a JSON list in the preferences, or in memory when no preferences are
 * given. Every read and save goes through all(), which decodes the whole stored list each time.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.EmergencyRecord
import com.example.placeholder.data.network.SessionScope
import com.example.placeholder.settings.PrefManager
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class EmergencyStore(private val preferences: PrefManager? = null) {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private var memory: List<EmergencyRecord> = emptyList()

    private fun all(): List<EmergencyRecord> {
        val stored = preferences?.emergencyRecords
        return if (stored != null) json.decodeFromString<List<EmergencyRecord>>(stored) else memory
    }

    fun read(scope: SessionScope, runId: String?): EmergencyRecord? {
        val records = all().filter { it.userAccountId == scope.userAccountId && it.tenantId == scope.tenantId }
        // A pending record wins first; otherwise the latest record for runId; with a null runId,
        // the latest one carrying a failure code.
        return records.firstOrNull { it.pending } ?: records.lastOrNull { it.transportRunId == runId } ?: records.lastOrNull { runId == null && it.failureCode != null }
    }

    fun save(record: EmergencyRecord) {
        // The snapshot and location payloads are cleared so they are never stored.
        val redacted = record.copy(incident = record.incident?.copy(snapshot = null, latestLocation = null))
        // Removing the old entry before appending keeps one record per account, tenant and run,
        // with the newest at the end.
        val records = all().filterNot { it.userAccountId == redacted.userAccountId && it.tenantId == redacted.tenantId && it.transportRunId == redacted.transportRunId } + redacted
        if (preferences != null) preferences.emergencyRecords = json.encodeToString(records) else memory = records
    }
}
