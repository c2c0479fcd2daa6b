/*
 * Caches one list of strings in memory for a time-to-live, with a single coroutine mutex guarding
 * all state. getOrLoad returns a fresh entry if there is one. Otherwise the first caller creates a
 * shared deferred and runs the loader, while later callers await that same deferred. clear() bumps
 * a generation counter, so a load that began before clear() does not store its result.
 */
package com.example.placeholder.data.cache

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ExampleCache {
    private val mutex = Mutex()
    /**
     * Null until a load succeeds, and null again after clear().
     */
    private var items: Entry<List<String>>? = null
    private var inFlight: CompletableDeferred<List<String>>? = null
    private var generation: Long = 0L

    var ttl: Duration = 5.minutes
        internal set

    suspend fun getFresh(): List<String>? = mutex.withLock {
        val cached = items ?: return@withLock null
        // For example, an entry saved at time 0 with a 5-minute ttl reads as null from 5 minutes
        // on.
        if (cached.savedAt.plus(ttl).hasPassedNow()) return@withLock null
        cached.value
    }

    suspend fun getStale(): List<String>? = mutex.withLock { items?.value }

    suspend fun getOrLoad(loader: suspend () -> List<String>): List<String> {
        getFresh()?.let { return it }

        // Join a running load if there is one, otherwise become its owner.
        val (deferred, mustLoad, loadGeneration) = mutex.withLock {
            inFlight?.let { return@withLock LoadDecision(it, false, generation) }
            LoadDecision(CompletableDeferred<List<String>>().also { inFlight = it }, true, generation)
        }

        // Joiners get the owner's value, its exception, or a cancellation if clear() runs
        // meanwhile.
        if (!mustLoad) return deferred.await()

        return runCatching { loader() }
            .onSuccess { value ->
                mutex.withLock {
                    // Only store the result if clear() was not called during the load.
                    if (loadGeneration == generation && inFlight === deferred) {
                        items = Entry(value, TimeSource.Monotonic.markNow())
                        inFlight = null
                    }
                    deferred.complete(value)
                }
            }
            .onFailure { error ->
                mutex.withLock {
                    // Freeing the slot lets the next call retry, and waiters receive the same
                    // error.
                    if (inFlight === deferred) inFlight = null
                    deferred.completeExceptionally(error)
                }
            }
            .getOrThrow()
    }

    suspend fun clear() {
        val deferredToCancel: CompletableDeferred<List<String>>?
        mutex.withLock {
            generation++
            items = null
            deferredToCancel = inFlight
            inFlight = null
        }
        deferredToCancel?.cancel()
    }

    private data class Entry<T>(val value: T, val savedAt: TimeMark)
    private data class LoadDecision(
        val deferred: CompletableDeferred<List<String>>,
        val ownsRequest: Boolean,
        val generation: Long
    )
}
