/*
 * Keeps a queue of exit location explanation drafts for each account and tenant. When a
 * PrefManager is given, the queue is stored there as a JSON list; otherwise it lives in a field of
 * this instance. Each public method reads the whole list through all(), changes it, and writes it
 * back through save(), so nothing is cached between calls. A stored string that cannot be decoded
 * reads as an empty list, and saving an empty list stores null.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.settings.PrefManager
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ExitLocationExplanationOutbox(
    private val preferences: PrefManager? = null,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private var memory = emptyList<ExitLocationExplanationDraft>()

    fun forScope(
        userAccountId: String,
        tenantId: String,
    ): List<ExitLocationExplanationDraft> =
        all().filter { it.userAccountId == userAccountId && it.tenantId == tenantId }

    fun enqueue(draft: ExitLocationExplanationDraft) {
        // A draft is skipped when one with the same account, tenant and student event id is
        // already queued; transportRunId plays no part in this check.
        if (all().any {
                it.userAccountId == draft.userAccountId &&
                    it.tenantId == draft.tenantId &&
                    it.studentEventId == draft.studentEventId
            }
        ) {
            return
        }
        save(all() + draft)
    }

    fun remove(draft: ExitLocationExplanationDraft) {
        // Removal also matches on transportRunId, so a queued draft that differs only in run id
        // stays in the queue.
        save(
            all().filterNot {
                it.userAccountId == draft.userAccountId &&
                    it.tenantId == draft.tenantId &&
                    it.transportRunId == draft.transportRunId &&
                    it.studentEventId == draft.studentEventId
            },
        )
    }

    fun clear(userAccountId: String, tenantId: String) {
        save(all().filterNot { it.userAccountId == userAccountId && it.tenantId == tenantId })
    }

    private fun all(): List<ExitLocationExplanationDraft> {
        val store = preferences ?: return memory
        // A null preference and a decoding failure both give an empty list, so a corrupt stored
        // value is replaced on the next save.
        return runCatching {
            store.exitLocationExplanationOutbox?.let {
                json.decodeFromString(
                    ListSerializer(ExitLocationExplanationDraft.serializer()),
                    it,
                )
            }
        }.getOrNull().orEmpty()
    }

    private fun save(items: List<ExitLocationExplanationDraft>) {
        val store = preferences
        if (store == null) {
            memory = items
            return
        }
        // An empty list clears the preference to null rather than writing an empty JSON array.
        store.exitLocationExplanationOutbox = (
            if (items.isEmpty()) {
                null
            } else {
                json.encodeToString(
                    ListSerializer(ExitLocationExplanationDraft.serializer()),
                    items,
                )
            }
        )
    }
}
