package com.example.placeholder.data.repository

import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.platformNow
import com.example.placeholder.settings.PrefManager
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Feeds location fixes of the supervisor's active run to [tracker] and publishes the tracking
 * status. The last fix is kept as a [SavedTrackingFix] under the location tracking snapshot key,
 * so a restarted app shows it until a new fix arrives. Calls return at once; the work runs on
 * [scope].
 */
class ActiveRunTrackingSession(
    private val tracker: ActiveRunLocationTracker,
    private val sessionManager: SessionManager,
    private val locationEventsOutbox: LocationEventsOutbox,
    private val preferences: PrefManager,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()
    private val _state = MutableStateFlow(restoredState())
    val state: StateFlow<ActiveRunTrackingState> = _state

    fun setPermissionGranted(granted: Boolean) {
        val current = _state.value
        _state.value = current.copy(
            collectorStarted = granted,
            status = when {
                !granted -> ActiveRunTrackingStatus.PermissionRequired
                current.status != ActiveRunTrackingStatus.PermissionRequired -> current.status
                current.pendingCount > 0 -> ActiveRunTrackingStatus.PendingSync
                // With permission back, the status waits for the first fix.
                else -> ActiveRunTrackingStatus.Acquiring
            },
        )
    }

    fun submit(
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double?,
        speedMetersPerSecond: Double?,
        headingDegrees: Double?,
        occurredAtUtc: String,
    ) {
        scope.launch {
            mutex.withLock {
                val transportRunId = activeRunId() ?: return@withLock
                val result = tracker.submit(
                    transportRunId = transportRunId,
                    latitude = latitude,
                    longitude = longitude,
                    accuracyMeters = accuracyMeters,
                    speedMetersPerSecond = speedMetersPerSecond,
                    headingDegrees = headingDegrees,
                    occurredAtUtc = occurredAtUtc,
                )
                // A skipped duplicate changes nothing, and a fix for a run no longer owned is not
                // shown.
                if (result == LocationUploadResult.SkippedDuplicate) return@withLock
                publish(
                    _state.value.copy(
                        transportRunId = transportRunId,
                        latitude = latitude,
                        longitude = longitude,
                        accuracyMeters = accuracyMeters,
                        lastFixAtUtc = occurredAtUtc,
                        restored = false,
                    ),
                    result,
                )
            }
        }
    }

    /** Uploads the pings still queued for the tracked run. */
    fun retryPending() {
        scope.launch {
            mutex.withLock {
                val transportRunId = preferences.activeLocationTrackingRunId ?: return@withLock
                publish(_state.value.copy(transportRunId = transportRunId), tracker.flush(transportRunId))
            }
        }
    }

    /** Ends tracking: the tracker drops the run's queued pings and the saved fix is removed. */
    suspend fun stop() = mutex.withLock {
        tracker.stop()
        preferences.locationTrackingSnapshot = null
        _state.value = ActiveRunTrackingState()
    }

    // The tracked run id is used while it belongs to the signed-in owner; otherwise the server's
    // active run is asked for and tracked from now on.
    private suspend fun activeRunId(): String? {
        preferences.activeLocationTrackingRunId
            ?.takeIf { preferences.locationTrackingOwner == ownerIdentity() }
            ?.let { return it }
        val restored = tracker.restoreActiveRun() as? ActiveRunRestoreResult.Active ?: return null
        tracker.activate(restored.transportRunId)
        return restored.transportRunId
    }

    private fun publish(base: ActiveRunTrackingState, result: LocationUploadResult) {
        val transportRunId = base.transportRunId
        val failure = tracker.lastFailure
        val acknowledged = tracker.lastAcknowledgedPing?.takeIf { it.transportRunId == transportRunId }
        val next = base.copy(
            lastAcknowledgedAtUtc = if (result == LocationUploadResult.Uploaded && failure == null) {
                platformNow().toString()
            } else base.lastAcknowledgedAtUtc,
            lastAcknowledgedFixAtUtc = acknowledged?.occurredAtUtc ?: base.lastAcknowledgedFixAtUtc,
            pendingCount = transportRunId?.let { locationEventsOutbox.forRun(it).size } ?: 0,
            // A ping the server rejected was dropped by the tracker, so it shows as SendFailed;
            // pings kept for a retry show as PendingSync.
            status = when {
                result == LocationUploadResult.Inactive -> ActiveRunTrackingStatus.Inactive
                base.status == ActiveRunTrackingStatus.PermissionRequired -> base.status
                result == LocationUploadResult.Queued -> ActiveRunTrackingStatus.PendingSync
                failure != null -> ActiveRunTrackingStatus.SendFailed
                else -> ActiveRunTrackingStatus.Live
            },
            errorCode = (failure as? ApiException)?.errorCode,
        )
        _state.value = next
        if (result == LocationUploadResult.Inactive || transportRunId == null) return
        val latitude = next.latitude ?: return
        val longitude = next.longitude ?: return
        val fixAtUtc = next.lastFixAtUtc ?: return
        preferences.locationTrackingSnapshot = json.encodeToString(
            SavedTrackingFix.serializer(),
            SavedTrackingFix(
                transportRunId = transportRunId,
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = next.accuracyMeters,
                occurredAtUtc = fixAtUtc,
                acknowledgedAtUtc = next.lastAcknowledgedAtUtc,
                acknowledgedFixAtUtc = next.lastAcknowledgedFixAtUtc,
            ),
        )
    }

    // The saved fix is shown only for the run still tracked for the signed-in owner. With no
    // newer fix yet it is Stale, or PendingSync while its pings wait in the outbox.
    private fun restoredState(): ActiveRunTrackingState {
        val saved = runCatching {
            preferences.locationTrackingSnapshot?.let {
                json.decodeFromString(SavedTrackingFix.serializer(), it)
            }
        }.getOrNull() ?: return ActiveRunTrackingState()
        if (saved.transportRunId != preferences.activeLocationTrackingRunId ||
            preferences.locationTrackingOwner != ownerIdentity()
        ) return ActiveRunTrackingState()
        val pendingCount = locationEventsOutbox.forRun(saved.transportRunId).size
        return ActiveRunTrackingState(
            transportRunId = saved.transportRunId,
            latitude = saved.latitude,
            longitude = saved.longitude,
            accuracyMeters = saved.accuracyMeters,
            lastFixAtUtc = saved.occurredAtUtc,
            lastAcknowledgedAtUtc = saved.acknowledgedAtUtc,
            lastAcknowledgedFixAtUtc = saved.acknowledgedFixAtUtc,
            pendingCount = pendingCount,
            status = if (pendingCount > 0) ActiveRunTrackingStatus.PendingSync else ActiveRunTrackingStatus.Stale,
            restored = true,
        )
    }

    private fun ownerIdentity(): String? =
        sessionManager.currentSession()?.let { "${it.userAccountId}|${it.tenantId}" }
}

/**
 * Gives an ISO-8601 UTC string, for example 0 becomes "1970-01-01T00:00:00Z".
 */
@OptIn(ExperimentalTime::class)
internal fun locationMeasurementTimestamp(epochMilliseconds: Long): String =
    Instant.fromEpochMilliseconds(epochMilliseconds).toString()
