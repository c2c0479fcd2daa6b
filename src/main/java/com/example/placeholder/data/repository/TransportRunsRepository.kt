/*
 * Turns calls on TransportRunsApi into Kotlin Result values and keeps a per-session copy of the
 * active run in ActiveRunCache. Exceptions become failures, and a response with no data becomes
 * MissingResponseDataException or an empty default. Several lookups also treat HTTP 404 as
 * success(null). The cache is written only on three paths: getActive and getRunSnapshot save
 * server data, complete clears the run it finished, and rememberAcceptedEvent applies a locally
 * accepted offline event. Cache writes through withActiveCache happen only if the session seen
 * before the request is still current afterwards. getActive also checks two revision counters so
 * that a stale response cannot overwrite newer state.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.api.TransportRunsApi
import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.AssignedTransportRunDetails
import com.example.placeholder.data.models.CompleteTransportRunRequest
import com.example.placeholder.data.models.CompleteTransportRunResult
import com.example.placeholder.data.models.CreateTransportRunDelayNoticeRequest
import com.example.placeholder.data.models.ExitLocationExplanation
import com.example.placeholder.data.models.ManualStudentCandidate
import com.example.placeholder.data.models.ManualStudentEvent
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.OfflineStudentEventResult
import com.example.placeholder.data.models.PagedData
import com.example.placeholder.data.models.RecordExitLocationExplanationRequest
import com.example.placeholder.data.models.RecordManualStudentEventRequest
import com.example.placeholder.data.models.RecordManualStudentEventResult
import com.example.placeholder.data.models.RecordNfcTapRequest
import com.example.placeholder.data.models.RecordNfcTapResult
import com.example.placeholder.data.models.RecordRunLocationRequest
import com.example.placeholder.data.models.RecordRunLocationResult
import com.example.placeholder.data.models.RunLocationPing
import com.example.placeholder.data.models.StartTransportRunResult
import com.example.placeholder.data.models.TransportRunCompletionRequirements
import com.example.placeholder.data.models.TransportRunDelayNoticeResult
import com.example.placeholder.data.models.TransportRunSnapshotDetails
import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.data.models.withRunSnapshot
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.SessionManager
import java.util.concurrent.CancellationException

class TransportRunsRepository(
    private val api: TransportRunsApi,
    private val activeCache: ActiveRunCache = ActiveRunCache(),
    private val sessionManager: SessionManager? = null,
) : TransportRunsRepositoryContract {
    /**
     * Incremented by rememberAcceptedEvent and by a successful complete, so a getActive already in
     * flight can tell that local state changed after its request began.
     */
    private var acceptedMutationRevision = 0L
    /**
     * Incremented at the start of every getActive; only the latest read is allowed to save its
     * result.
     */
    private var activeReadRevision = 0L

    /**
     * Reads the cache for the current session; if no sessionManager was given, null is passed as
     * the session.
     */
    override fun getCachedActive(): ActiveTransportRunDetails? =
        activeCache.read(sessionManager?.currentSession())

    override fun rememberAcceptedEvent(
        event: ManualStudentEventOutboxRecord,
        result: OfflineStudentEventResult?,
    ) {
        // With no session manager or no current session, the event is dropped and the revision
        // stays unchanged.
        val session = sessionManager?.currentSession() ?: return
        // Events recorded for a different user or tenant are ignored, so one account's events
        // never touch another account's cache.
        if (session.userAccountId != event.userAccountId || session.tenantId != event.tenantId) return
        // The bump happens before the cache write, so an earlier server response still in flight
        // cannot replace the state that includes this event.
        acceptedMutationRevision++
        activeCache.rememberAcceptedEvent(session, event, result)
    }

    /**
     * Runs the request and applies update only to a successful value; failures pass through
     * untouched.
     */
    private suspend fun <T> withActiveCache(
        block: suspend () -> Result<T>,
        update: (T) -> Unit,
    ): Result<T> {
        // The identity is taken before the request suspends, so an account switch or sign-out
        // during the call is detected afterwards.
        val identity = sessionManager?.currentIdentity()
        return block().onSuccess {
            // Without a sessionManager the identity is null, so update never runs and nothing is
            // cached through this helper.
            if (identity != null && sessionManager?.isCurrent(identity) == true) update(it)
        }
    }

    /**
     * Both a null data body and null items give an empty list, not a failure.
     */
    override suspend fun getToday(serviceDate: String): Result<List<TransportRunSummary>> =
        apiResult { api.getToday(serviceDate).data?.items.orEmpty() }

    override suspend fun getTodayPage(
        serviceDate: String,
        pageNumber: Int,
        pageSize: Int,
    ): Result<PagedData<TransportRunSummary>> =
        apiResult {
            // Because require runs inside apiResult, bad paging becomes a failed Result with no
            // request sent: pageSize 0 or 101 fails, while pageNumber 1 with pageSize 100 passes.
            require(pageNumber >= 1 && pageSize in 1..100)
            // A missing body becomes an empty page that echoes the requested page number and size,
            // with both trailing numbers set to zero.
            api.getToday(serviceDate, pageNumber, pageSize).data
                ?: PagedData(emptyList(), pageNumber, pageSize, 0, 0)
        }

    override suspend fun getActive(): Result<ActiveTransportRunDetails?> {
        // Example: call A takes revision 1, then call B takes 2; when A finishes,
        // activeReadRevision is 2, so only B may save.
        val revision = ++activeReadRevision
        // Snapshot of the mutation counter; if rememberAcceptedEvent raises it from 0 to 1
        // mid-request, this read's result is not cached.
        val mutationRevision = acceptedMutationRevision
        return withActiveCache(block = { fetchActive() }) { details ->
            // Only cache when no newer read or accepted mutation happened meanwhile.
            if (revision == activeReadRevision && mutationRevision == acceptedMutationRevision) {
                // The result is saved as returned, including null when there is no active run.
                activeCache.save(sessionManager?.currentSession(), details)
            }
        }
    }

    /**
     * Uses its own try/catch rather than apiResult so that a 404 can mean "no active run" instead
     * of an error.
     */
    private suspend fun fetchActive(): Result<ActiveTransportRunDetails?> =
        try {
            Result.success(api.getActive().data)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: ApiException) {
            // Only 404 becomes success(null); any other status code stays a failure carrying the
            // ApiException.
            if (exception.statusCode == 404) Result.success(null) else Result.failure(exception)
        } catch (exception: Exception) {
            Result.failure(exception)
        }

    /**
     * Nothing here touches the cache.
     */
    override suspend fun getAssignedDetails(transportRunId: String): Result<AssignedTransportRunDetails> =
        apiResult {
            api.getAssignedDetails(transportRunId).data
                ?.also {
                    // A body for a different run fails with IllegalArgumentException, while a
                    // missing body fails with MissingResponseDataException.
                    require(it.run.transportRunId == transportRunId) {
                        "Assigned run details do not match the requested run."
                    }
                }
                ?: throw MissingResponseDataException()
        }

    override suspend fun getRunSnapshot(transportRunId: String): Result<TransportRunSnapshotDetails?> =
        withActiveCache(block = { fetchRunSnapshot(transportRunId) }) { details ->
            val activeRun = getCachedActive()?.takeIf { it.transportRunId == transportRunId }
            // A null snapshot, from a 404 or an empty body, never changes the cache.
            if (details != null && activeRun != null) {
                activeCache.save(
                    sessionManager?.currentSession(),
                    activeRun.withRunSnapshot(details),
                )
            }
        }

    private suspend fun fetchRunSnapshot(
        transportRunId: String,
    ): Result<TransportRunSnapshotDetails?> =
        try {
            val snapshot = api.getRunSnapshot(transportRunId).data
            // A mismatched snapshot returns a failure here, so withActiveCache skips the update
            // and it never reaches withRunSnapshot.
            if (snapshot != null && snapshot.run.transportRunId != transportRunId) {
                Result.failure(IllegalStateException("Run snapshot does not match the requested run."))
            } else {
                Result.success(snapshot)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: ApiException) {
            if (exception.statusCode == 404) Result.success(null) else Result.failure(exception)
        } catch (exception: Exception) {
            Result.failure(exception)
        }

    override suspend fun start(
        transportRunId: String,
        startExceptionReason: String?,
    ): Result<StartTransportRunResult> =
        apiResult {
            // Starting a run does not write the cache; the next getActive picks up the new state.
            api.start(transportRunId, startExceptionReason).data ?: throw MissingResponseDataException()
        }

    override suspend fun createDelayNotice(
        transportRunId: String,
        clientEventId: String,
        delayMinutes: Int,
        reason: String,
    ): Result<TransportRunDelayNoticeResult> =
        apiResult {
            // clientEventId is passed through unchanged, together with the delay and reason.
            api.createDelayNotice(
                transportRunId,
                CreateTransportRunDelayNoticeRequest(clientEventId, delayMinutes, reason),
            ).data ?: throw MissingResponseDataException()
        }

    override suspend fun recordManualEvent(
        event: ManualStudentEvent,
    ): Result<RecordManualStudentEventResult> =
        apiResult {
            // The run id comes from the event itself; the other fields are copied one to one into
            // the request body.
            api.recordManualEvent(
                event.transportRunId,
                RecordManualStudentEventRequest(
                    clientEventId = event.clientEventId,
                    studentId = event.studentId,
                    eventType = event.type,
                    occurredAtUtc = event.occurredAtUtc,
                    latitude = event.latitude,
                    longitude = event.longitude,
                    exceptionReason = event.exceptionReason,
                    accuracyMeters = event.accuracyMeters,
                ),
            ).data ?: throw MissingResponseDataException()
        }

    override suspend fun recordNfcTap(
        transportRunId: String,
        request: RecordNfcTapRequest,
    ): Result<RecordNfcTapResult> =
        apiResult {
            // The request is forwarded unchanged; a missing body becomes a failure.
            api.recordNfcTap(transportRunId, request).data ?: throw MissingResponseDataException()
        }

    override suspend fun recordExitLocationExplanation(
        transportRunId: String,
        studentEventId: String,
        reason: String,
    ): Result<ExitLocationExplanation> =
        apiResult {
            api.recordExitLocationExplanation(
                transportRunId,
                studentEventId,
                RecordExitLocationExplanationRequest(reason),
            ).data ?: throw MissingResponseDataException()
        }

    override suspend fun getExitLocationExplanation(
        transportRunId: String,
        studentEventId: String,
    ): Result<ExitLocationExplanation?> =
        try {
            Result.success(
                api.getExitLocationExplanation(transportRunId, studentEventId).data,
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: ApiException) {
            // A 404 yields success(null) rather than a failure.
            if (exception.statusCode == 404) Result.success(null) else Result.failure(exception)
        } catch (exception: Exception) {
            Result.failure(exception)
        }

    override suspend fun getManualStudentCandidates(
        transportRunId: String,
    ): Result<List<ManualStudentCandidate>> =
        apiResult {
            // Null data gives an empty list.
            api.getManualStudentCandidates(transportRunId).data.orEmpty()
        }

    override suspend fun recordLocation(ping: RunLocationPing): Result<RecordRunLocationResult> =
        apiResult {
            // Each field of the ping is copied into the request; the run id goes in the path.
            api.recordLocation(
                ping.transportRunId,
                RecordRunLocationRequest(
                    clientEventId = ping.clientEventId,
                    occurredAtUtc = ping.occurredAtUtc,
                    latitude = ping.latitude,
                    longitude = ping.longitude,
                    accuracyMeters = ping.accuracyMeters,
                    speedMetersPerSecond = ping.speedMetersPerSecond,
                    headingDegrees = ping.headingDegrees,
                ),
            ).data ?: throw MissingResponseDataException()
        }

    override suspend fun getCompletionRequirements(
        transportRunId: String,
    ): Result<TransportRunCompletionRequirements> =
        apiResult {
            // Missing data is a failure, never a default value.
            api.getCompletionRequirements(transportRunId).data ?: throw MissingResponseDataException()
        }

    override suspend fun complete(
        transportRunId: String,
        confirmStudentsRemaining: Boolean,
        completionExceptionReason: String?,
        vehicleQrCode: String?,
    ): Result<CompleteTransportRunResult> =
        withActiveCache(
            block = {
                apiResult {
                    // complete goes through withActiveCache, so the cache is cleared only on
                    // success and only while the same session is still current.
                    api.complete(
                        transportRunId,
                        CompleteTransportRunRequest(
                            confirmStudentsRemaining = confirmStudentsRemaining,
                            completionExceptionReason = completionExceptionReason,
                            vehicleQrCode = vehicleQrCode,
                        ),
                    ).data ?: throw MissingResponseDataException()
                }
            },
            update = {
                acceptedMutationRevision++
                if (getCachedActive()?.transportRunId == transportRunId) {
                    // The cache is cleared only when it holds the run just completed. The revision
                    // bump just before it stops an older getActive in flight from re-saving that
                    // run.
                    activeCache.clear(sessionManager?.currentSession())
                }
            },
        )

    /**
     * Inline, so the block can call suspend API functions. It catches Exception but not Error, and
     * rethrows CancellationException so cancellation is not turned into a failed Result.
     */
    private suspend inline fun <T> apiResult(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
}
