/*
 * Keeps an outbox of manual student event records, stored as one JSON list in a preferences field
 * or, when no preferences are given, in an in-memory list. Every read goes through all(), which
 * decodes the whole list anew, and every change rebuilds the full list and hands it to saveAll(),
 * so each mutator is a read-modify-write of the entire outbox. Records are matched either by
 * clientEventId alone or by the five-field identity in matchesIdentity. Status moves between
 * Pending, Syncing, Failed and Synced are driven by callers through update, updateScoped,
 * replaceFailed and restoreInterruptedSync.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.ManualEventOutboxStatus
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.settings.PrefManager
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ManualEventsOutbox(
    private val preferences: PrefManager? = null,
) {
    /**
     * ignoreUnknownKeys lets stored JSON that carries extra fields still decode into records.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Backing list used only when preferences is null; it is never touched otherwise.
     */
    private var inMemoryEvents: List<ManualStudentEventOutboxRecord> = emptyList()

    fun all(): List<ManualStudentEventOutboxRecord> {
        if (preferences != null) {
            // Any decoding failure makes the outbox read as empty, and the next write then
            // replaces the stored text with a list built from that empty result.
            return runCatching {
                preferences?.scopedManualEventsOutbox
                    ?.let { json.decodeFromString(ListSerializer(ManualStudentEventOutboxRecord.serializer()), it) }
                    .orEmpty()
            }.getOrDefault(emptyList())
        }
        return inMemoryEvents
    }

    /**
     * Sorting compares occurredAtUtc as strings, so order is chronological only when all values
     * share one fixed-width timestamp format.
     */
    fun forScope(userAccountId: String, tenantId: String): List<ManualStudentEventOutboxRecord> =
        all()
            .filter { it.userAccountId == userAccountId && it.tenantId == tenantId }
            .sortedBy { it.occurredAtUtc }

    fun enqueue(event: ManualStudentEventOutboxRecord) {
        val existing = all()
        // Duplicates are detected by clientEventId alone across every scope; a repeated enqueue
        // keeps the first record and drops the new one silently.
        if (existing.any { it.clientEventId == event.clientEventId }) {
            return
        }
        saveAll(existing + event)
    }

    fun update(
        clientEventId: String,
        transform: (ManualStudentEventOutboxRecord) -> ManualStudentEventOutboxRecord,
    ) {
        // Matches on clientEventId only, across every scope; an unknown id still rewrites the list
        // unchanged.
        saveAll(
            all().map { record ->
                if (record.clientEventId == clientEventId) {
                    transform(record)
                } else {
                    record
                }
            },
        )
    }

    fun remove(clientEventId: String) {
        saveAll(all().filterNot { it.clientEventId == clientEventId })
    }

    fun find(
        userAccountId: String,
        tenantId: String,
        transportRunId: String,
        studentId: String,
        clientEventId: String,
    ): ManualStudentEventOutboxRecord? = all().firstOrNull { record ->
        record.userAccountId == userAccountId &&
            record.tenantId == tenantId &&
            record.transportRunId == transportRunId &&
            record.studentId == studentId &&
            record.clientEventId == clientEventId
    }

    /**
     * Applies transform to every record whose five identity fields equal those of expected and
     * reports whether any matched.
     */
    fun updateScoped(
        expected: ManualStudentEventOutboxRecord,
        transform: (ManualStudentEventOutboxRecord) -> ManualStudentEventOutboxRecord,
    ): Boolean {
        var found = false
        saveAll(
            all().map { record ->
                if (record.matchesIdentity(expected)) {
                    found = true
                    transform(record)
                } else {
                    record
                }
            },
        )
        return found
    }

    fun removeScoped(
        expected: ManualStudentEventOutboxRecord,
        requiredStatus: ManualEventOutboxStatus? = null,
    ): Boolean {
        val previous = all()
        // With requiredStatus null every identity match is removed; with, for example, Failed, a
        // matching Pending record is kept and the call returns false.
        val removed = previous.filter { record ->
            record.matchesIdentity(expected) &&
                (requiredStatus == null || record.status == requiredStatus)
        }
        saveAll(
            previous.filterNot { record ->
                record.matchesIdentity(expected) &&
                    (requiredStatus == null || record.status == requiredStatus)
            },
        )
        return removed.isNotEmpty()
    }

    /**
     * Swaps in replacement as given, only for identity matches still in Failed status, so a record
     * that moved on is left alone and false is returned.
     */
    fun replaceFailed(
        expected: ManualStudentEventOutboxRecord,
        replacement: ManualStudentEventOutboxRecord,
    ): Boolean {
        var replaced = false
        saveAll(
            all().map { record ->
                if (
                    record.matchesIdentity(expected) &&
                    record.status == ManualEventOutboxStatus.Failed
                ) {
                    replaced = true
                    replacement
                } else {
                    record
                }
            },
        )
        return replaced
    }

    fun pendingOrFailedCount(userAccountId: String, tenantId: String): Int =
        forScope(userAccountId, tenantId).count {
            it.status != ManualEventOutboxStatus.Synced
        }

    /**
     * Puts records left in Syncing for this account and tenant back to Pending so they can be sent
     * again; other scopes and statuses are untouched.
     */
    fun restoreInterruptedSync(userAccountId: String, tenantId: String) {
        saveAll(
            all().map { record ->
                if (
                    record.userAccountId == userAccountId &&
                    record.tenantId == tenantId &&
                    record.status == ManualEventOutboxStatus.Syncing
                ) {
                    record.copy(status = ManualEventOutboxStatus.Pending)
                } else {
                    record
                }
            },
        )
    }

    fun clear() {
        // Drops the outbox for every account and tenant at once.
        if (preferences != null) {
            preferences.scopedManualEventsOutbox = null
        } else {
            inMemoryEvents = emptyList()
        }
    }

    private fun saveAll(value: List<ManualStudentEventOutboxRecord>) {
        if (preferences != null) {
            // An empty list is stored as null rather than an empty JSON array, which all() reads
            // back as empty through orEmpty.
            preferences.scopedManualEventsOutbox = value
                .takeIf { it.isNotEmpty() }
                ?.let { json.encodeToString(ListSerializer(ManualStudentEventOutboxRecord.serializer()), it) }
        } else {
            inMemoryEvents = value
        }
    }

    /**
     * Identity is the combination of account, tenant, transport run, student and client event id;
     * equal clientEventId alone is not enough.
     */
    private fun ManualStudentEventOutboxRecord.matchesIdentity(
        other: ManualStudentEventOutboxRecord,
    ): Boolean = userAccountId == other.userAccountId &&
        tenantId == other.tenantId &&
        transportRunId == other.transportRunId &&
        studentId == other.studentId &&
        clientEventId == other.clientEventId
}
