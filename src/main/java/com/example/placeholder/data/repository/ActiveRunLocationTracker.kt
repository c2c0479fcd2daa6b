/*
 * Tracks GPS pings for one active transport run and uploads them through the repository, keeping
 * run id, owner key and last fix in preferences and pending pings in the outbox. restoreActiveRun
 * checks the session and asks the repository which run is active, and activate records which user,
 * tenant and run own tracking. submit filters and queues a ping under mutex, then can call flush.
 * flush, serialized by uploadMutex, picks queued pings one at a time, uploads each without holding
 * mutex, and re-checks ownership before acting on the reply. stop clears the stored state and that
 * run's queued pings.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.RunLocationPing
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.platformNow
import com.example.placeholder.settings.PrefManager
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ActiveRunLocationTracker(
    private val repository: TransportRunsRepositoryContract,
    private val sessionManager: SessionManager,
    private val outbox: LocationEventsOutbox,
    private val preferences: PrefManager,
    private val now: () -> String = { platformNow().toString() }
) {
    // Guards preferences, outbox and the two public fields; flush holds it only around picking a
    // ping and handling the reply, never during the network call.
    private val mutex = Mutex()
    // Lets only one flush loop run at a time.
    private val uploadMutex = Mutex()
    // Changed only by a successful upload whose time is not earlier than the stored ping of the
    // same run, so it keeps the latest-in-time acknowledged ping, not the last one sent.
    var lastAcknowledgedPing: RunLocationPing? = null
        private set
    var lastFailure: Throwable? = null
        private set

    suspend fun restoreActiveRun(): ActiveRunRestoreResult {
        if (sessionManager.currentSession() == null
            || !sessionManager.hasPermission("transport.runs.operate")) {
            return ActiveRunRestoreResult.SessionUnavailable
        }
        // Offered only when the stored owner matches the current user and tenant, and returned
        // only when the lookup fails, so a caller can keep tracking offline.
        val cachedRunId = preferences.activeLocationTrackingRunId
            .takeIf { preferences.locationTrackingOwner == ownerIdentity() }
        val response = repository.getActive()
        if (response.isFailure) return ActiveRunRestoreResult.TemporarilyUnavailable(cachedRunId)
        // A run that is returned but not Active is treated like no run at all.
        val activeRunId = response.getOrNull()
            ?.takeIf { it.status == TransportRunStatus.Active }
            ?.transportRunId
        if (activeRunId != null) return ActiveRunRestoreResult.Active(activeRunId)
        return ActiveRunRestoreResult.Inactive
    }

    suspend fun activate(transportRunId: String) = mutex.withLock {
        val owner = ownerIdentity() ?: return@withLock
        val ownerChanged = preferences.locationTrackingOwner != owner
        // A new user or tenant must not inherit queued pings, the dedup fix or the acknowledged
        // ping of the previous owner.
        if (ownerChanged) {
            outbox.clear()
            preferences.lastLocationTrackingFix = null
            preferences.locationTrackingSnapshot = null
            lastAcknowledgedPing = null
        }
        preferences.locationTrackingOwner = owner
        // Switching runs resets the fix and acknowledged ping but keeps the outbox, so pings of
        // the earlier run stay queued.
        if (preferences.activeLocationTrackingRunId != transportRunId) {
            preferences.lastLocationTrackingFix = null
            lastAcknowledgedPing = null
        }
        preferences.activeLocationTrackingRunId = transportRunId
    }

    suspend fun stop() = mutex.withLock {
        val runId = preferences.activeLocationTrackingRunId
        preferences.activeLocationTrackingRunId = null
        preferences.lastLocationTrackingFix = null
        preferences.locationTrackingOwner = null
        // Removes only this run's pings from the outbox.
        if (runId != null) outbox.removeForRun(runId)
        lastAcknowledgedPing = null
        lastFailure = null
    }

    suspend fun submit(
        transportRunId: String,
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double?,
        headingDegrees: Double?,
        uploadImmediately: Boolean = true,
        occurredAtUtc: String = now()
    ): LocationUploadResult = run {
        // flush is called only after this lock is released, because flush locks mutex itself and a
        // kotlinx Mutex is not reentrant.
        val queued = mutex.withLock {
            if (!ownsRun(transportRunId) || !sessionManager.hasPermission("transport.runs.operate")) {
                return@withLock LocationUploadResult.Inactive
            }
            if (isRecentDuplicate(transportRunId, occurredAtUtc, latitude, longitude)) {
                return@withLock LocationUploadResult.SkippedDuplicate
            }
            val ping = RunLocationPing(
                clientEventId = newClientEventId(),
                transportRunId = transportRunId,
                occurredAtUtc = occurredAtUtc,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                speedMetersPerSecond = speedMetersPerSecond,
                headingDegrees = headingDegrees
            )
            // A false from the outbox is reported as a duplicate, and the last fix is then left
            // unchanged.
            if (!outbox.add(ping)) return@withLock LocationUploadResult.SkippedDuplicate
            // Stored as run|time|latitude|longitude; isRecentDuplicate splits on '|' and needs
            // exactly four parts.
            preferences.lastLocationTrackingFix = listOf(
                transportRunId,
                occurredAtUtc,
                latitude,
                longitude
            ).joinToString("|")
            LocationUploadResult.Queued
        }
        // With uploadImmediately false the ping stays Queued until a later flush.
        if (uploadImmediately && queued == LocationUploadResult.Queued) flush(transportRunId) else queued
    }

    suspend fun flush(transportRunId: String): LocationUploadResult = uploadMutex.withLock {
        // withLock is inline, so this return leaves flush and releases uploadMutex.
        if (!ownsRun(transportRunId)) return LocationUploadResult.Inactive
        lastFailure = null
        // Sends at most 20 pings per call; any left over make the result Queued.
        repeat(20) {
            val ping = mutex.withLock {
                // When no ping is picked the loop ends early with Uploaded.
                if (!ownsRun(transportRunId)) null else outbox.forRun(transportRunId).lastOrNull()
            } ?: return LocationUploadResult.Uploaded
            val result = repository.recordLocation(ping)
            val shouldStop = mutex.withLock {
                // Ownership may have changed during the upload; if so the reply is ignored and the
                // next pick returns null.
                if (!ownsRun(transportRunId)) return@withLock false
                result.fold(
                    onSuccess = {
                        outbox.remove(ping.clientEventId)
                        val previous = lastAcknowledgedPing
                        if (previous == null
                            || previous.transportRunId != transportRunId
                            || Instant.parse(ping.occurredAtUtc) >= Instant.parse(previous.occurredAtUtc)) {
                            lastAcknowledgedPing = ping
                        }
                        false
                    },
                    onFailure = { error ->
                        lastFailure = error
                        // Rejected pings are dropped; any other failure keeps the ping queued for a retry.
                        if (error is ApiException && error.statusCode in setOf(400, 404, 409, 413, 422)) {
                            outbox.remove(ping.clientEventId)
                            false
                        } else true
                    }
                )
            }
            if (shouldStop) return LocationUploadResult.Queued
        }
        if (outbox.forRun(transportRunId).isEmpty()) LocationUploadResult.Uploaded else LocationUploadResult.Queued
    }

    // Formats 32 random hex digits into 8-4-4-4-12 groups; every digit is random, including the
    // positions that UUID version and variant bits would use.
    private fun newClientEventId(): String {
        val hex = buildString {
            repeat(32) { append("0123456789abcdef"[Random.nextInt(16)]) }
        }
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-" +
            "${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
    }

    private fun ownerIdentity(): String? =
        sessionManager.currentSession()?.let { "${it.userAccountId}|${it.tenantId}" }

    // Needs both the stored run id and the stored owner to match, and with no session it is false.
    private fun ownsRun(runId: String): Boolean =
        preferences.activeLocationTrackingRunId == runId
            && ownerIdentity().let { it != null && it == preferences.locationTrackingOwner }

    // Duplicate only for the same run, within 10 seconds in either direction and under 25 m; e.g.
    // a 0.0001° latitude shift is about 11 m, so a fix 3 s later is skipped.
    private fun isRecentDuplicate(runId: String, occurredAtUtc: String, latitude: Double, longitude: Double): Boolean {
        val previous = preferences.lastLocationTrackingFix?.split('|') ?: return false
        if (previous.size != 4 || previous[0] != runId) return false
        // An unparseable time becomes Long.MAX_VALUE, which means not a duplicate.
        val elapsedSeconds = runCatching {
            (Instant.parse(previous[1]).epochSeconds - Instant.parse(occurredAtUtc).epochSeconds).absoluteValue
        }.getOrDefault(Long.MAX_VALUE)
        if (elapsedSeconds >= 10) return false
        val previousLatitude = previous[2].toDoubleOrNull() ?: return false
        val previousLongitude = previous[3].toDoubleOrNull() ?: return false
        // Haversine distance in metres between the previous and the current fix.
        val dLat = radians(latitude - previousLatitude)
        val dLon = radians(longitude - previousLongitude)
        val a = sin(dLat / 2).pow(2) +
            cos(radians(previousLatitude)) * cos(radians(latitude)) * sin(dLon / 2).pow(2)
        // 6,371,000 is the mean Earth radius in metres.
        return 2 * 6_371_000 * atan2(sqrt(a), sqrt(1 - a)) < 25
    }

    private fun radians(value: Double): Double = value * PI / 180.0
}
