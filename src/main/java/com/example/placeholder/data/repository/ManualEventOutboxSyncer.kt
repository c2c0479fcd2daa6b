/*
 * Drains one account's and tenant's manual-event outbox. Each pass picks the next eligible record,
 * marks it Syncing and submits it through the delivery path stored on the record. It then either
 * records a Failed or backed-off Pending state, or hands the result to onAccepted and removes the
 * record. The mutex serializes whole runs, and restoreInterruptedSync is called at the start of
 * each run, before any record is selected. The retry method clears a Pending record's error and
 * delay so the next run picks it up without waiting.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.ManualEventDeliveryPath
import com.example.placeholder.data.models.ManualEventOutboxStatus
import com.example.placeholder.data.models.ManualStudentEvent
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.OfflineEventDisposition
import com.example.placeholder.data.models.OfflineEventsBatchRequest
import com.example.placeholder.data.models.OfflineEventsBatchResult
import com.example.placeholder.data.models.OfflineManualStudentEventPayload
import com.example.placeholder.data.models.OfflineManualStudentEventRequest
import com.example.placeholder.data.models.OfflineStudentEventResult
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.SessionExpiredException
import com.example.placeholder.data.network.platformNow
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Submits Pending outbox manual events one at a time, optionally through an injected
 * direct manual-event repository. An Exited event waits until every earlier Boarded event
 * for the same transport run and student has synced.
 */
internal class ManualEventOutboxSyncer(
    private val outbox: ManualEventsOutbox,
    private val offlineRepository: OfflineEventsRepositoryContract,
    private val directRepository: DirectManualEventRepositoryContract? = null,
    private val now: () -> Instant = { platformNow() },
) {
    // Held for the entire sync call, so overlapping callers run one after another instead of
    // interleaving outbox reads and updates.
    private val mutex = Mutex()

    // Same as the full overload with an onAccepted that does nothing.
    suspend fun sync(
        userAccountId: String,
        tenantId: String,
        onChanged: suspend (ManualStudentEventOutboxRecord) -> Unit,
    ): ManualEventSyncBatchOutcome = sync(userAccountId, tenantId, onChanged) { _, _ -> }

    // Loops until nothing is eligible or a submission throws. A Rejected disposition does not stop
    // the loop, so later records still go out. The outcome reports counts of accepted and rejected
    // records and whether a retryable failure was stored.
    suspend fun sync(
        userAccountId: String,
        tenantId: String,
        onChanged: suspend (ManualStudentEventOutboxRecord) -> Unit,
        onAccepted: suspend (ManualStudentEventOutboxRecord, OfflineStudentEventResult?) -> Unit,
    ): ManualEventSyncBatchOutcome = mutex.withLock {
        var accepted = 0
        var rejected = 0
        var backedOff = false

        outbox.restoreInterruptedSync(userAccountId, tenantId)
        while (true) {
            // The outbox is re-read on every pass, so records changed by earlier iterations, such
            // as a Boarded event just removed, affect which record comes next.
            val event = nextEligible(userAccountId, tenantId) ?: break
            // Clears the previous attempt's diagnostics so listeners never see a stale error next
            // to the Syncing status.
            val syncing = event.copy(
                status = ManualEventOutboxStatus.Syncing,
                lastAttemptAtUtc = now().toString(),
                lastError = null,
                lastHttpStatus = null,
                lastErrorCode = null,
                lastTraceId = null,
            )
            outbox.updateScoped(event) { syncing }
            onChanged(syncing)

            val outcome = submit(syncing)
            val failure = outcome.exceptionOrNull()
            if (failure != null) {
                val diagnostic = failure.toManualEventFailureDiagnostic()
                // Only ApiException 4xx codes other than 401, 408 and 429 end here. For example,
                // 422 marks the record Failed, while 429 or a network exception goes to the
                // backoff branch.
                if (failure.isTerminalManualEventFailure()) {
                    val failed = syncing.copy(
                        status = ManualEventOutboxStatus.Failed,
                        lastError = diagnostic.detail,
                        lastHttpStatus = diagnostic.httpStatus,
                        lastErrorCode = diagnostic.errorCode,
                        lastTraceId = diagnostic.traceId,
                    )
                    outbox.updateScoped(syncing) { failed }
                    rejected += 1
                    onChanged(failed)
                    break
                } else {
                    // The delay grows with the new count: retryCount 1 gives 10 s, 3 gives 40 s,
                    // and 6 or more would give 320 s but is capped at 300 s. retryCount is kept
                    // across retry(), so the delay keeps growing.
                    val retryCount = syncing.retryCount + 1
                    val retryAt = now() + backoffSeconds(retryCount).toDuration(DurationUnit.SECONDS)
                    val pending = syncing.copy(
                        status = ManualEventOutboxStatus.Pending,
                        retryCount = retryCount,
                        nextAttemptAtUtc = retryAt.toString(),
                        lastError = diagnostic.detail,
                        lastHttpStatus = diagnostic.httpStatus,
                        lastErrorCode = diagnostic.errorCode,
                        lastTraceId = diagnostic.traceId,
                    )
                    outbox.updateScoped(syncing) { pending }
                    backedOff = true
                    onChanged(pending)
                    // A transient failure also stops the run, and hasTemporaryFailure reports this to the
                    // caller.
                    break
                }
            }

            // Cannot throw here because the failure branch above always breaks.
            val result = outcome.getOrThrow()
            // On the batch path the HTTP call itself succeeded, so 200 is stored alongside the
            // server's per-event error code and message.
            if (result.disposition == OfflineEventDisposition.Rejected) {
                val failed = syncing.copy(
                    status = ManualEventOutboxStatus.Failed,
                    lastError = result.error,
                    lastHttpStatus = 200.takeIf { syncing.deliveryPath == ManualEventDeliveryPath.OfflineBatch },
                    lastErrorCode = result.errorCode,
                )
                outbox.updateScoped(syncing) { failed }
                rejected += 1
                onChanged(failed)
            } else {
                // Called before removal. If it throws, the exception leaves sync and the record
                // stays in the outbox as Syncing.
                onAccepted(syncing, result.studentEvent)
                // Removal is conditioned on the record still being in the Syncing status.
                outbox.removeScoped(syncing, ManualEventOutboxStatus.Syncing)
                accepted += 1
                // The record is no longer stored, so Synced exists only in this notification.
                onChanged(syncing.copy(status = ManualEventOutboxStatus.Synced))
            }
        }
        ManualEventSyncBatchOutcome(acceptedCount = accepted, rejectedCount = rejected, hasTemporaryFailure = backedOff)
    }

    // Only a Pending record that carries an error qualifies. The Boolean result is whatever
    // updateScoped reports. Clearing nextAttemptAtUtc makes nextEligible stop skipping it for
    // backoff.
    fun retry(event: ManualStudentEventOutboxRecord): Boolean {
        if (event.status != ManualEventOutboxStatus.Pending || event.lastError == null) return false
        return outbox.updateScoped(event) {
            it.copy(
                lastError = null,
                lastHttpStatus = null,
                lastErrorCode = null,
                lastTraceId = null,
                nextAttemptAtUtc = null,
            )
        }
    }

    // Both paths yield an OfflineEventsBatchResult, so sync handles their outcomes the same way.
    private suspend fun submit(event: ManualStudentEventOutboxRecord): Result<OfflineEventsBatchResult> =
        when (event.deliveryPath) {
            ManualEventDeliveryPath.Direct -> {
                // This is not an ApiException, so sync treats it as retryable and backs the record
                // off rather than failing it.
                val repository = directRepository
                    ?: return Result.failure(IllegalStateException("Direct manual-event repository is not configured."))
                repository.submit(event.toManualEvent()).map { result ->
                    OfflineEventsBatchResult(
                        clientEventId = result.clientEventId,
                        disposition = if (result.disposition.name == "Accepted") {
                            OfflineEventDisposition.Accepted
                        } else {
                            OfflineEventDisposition.AlreadyProcessed
                        },
                        studentEvent = OfflineStudentEventResult(
                            eventId = result.eventId,
                            studentId = result.studentId,
                            eventType = result.eventType,
                            exitLocationAssessment = result.exitLocationAssessment,
                        ),
                    )
                }
            }
            // Sends a batch of one. If no result matches this clientEventId, a Rejected result is
            // synthesized, and sync then marks the record Failed.
            ManualEventDeliveryPath.OfflineBatch -> offlineRepository.submit(
                OfflineEventsBatchRequest(listOf(event.toRequest())),
            ).map { response ->
                response.results.firstOrNull { it.clientEventId == event.clientEventId }
                    ?: OfflineEventsBatchResult(
                        clientEventId = event.clientEventId,
                        disposition = OfflineEventDisposition.Rejected,
                        errorCode = "OfflineEvents.MissingResult",
                        error = "The batch response did not contain this clientEventId.",
                    )
            }
        }

    // Returns the first match in forScope order. A nextAttemptAtUtc that fails to parse counts as
    // no delay.
    private fun nextEligible(userAccountId: String, tenantId: String): ManualStudentEventOutboxRecord? {
        val events = outbox.forScope(userAccountId, tenantId)
        return events.firstOrNull { event ->
            if (event.status != ManualEventOutboxStatus.Pending) return@firstOrNull false
            val retryAt = event.nextAttemptAtUtc?.let { runCatching { Instant.parse(it) }.getOrNull() }
            if (retryAt != null && retryAt > now()) return@firstOrNull false
            // Every event type other than Exited is eligible as soon as it is Pending and due.
            if (event.eventType.name != "Exited") return@firstOrNull true
            // An Exited event waits while any Boarded event for the same run and student,
            // occurring at or before it, is still stored in any status other than Synced. That
            // includes Failed, Pending under backoff or Syncing.
            events.none { candidate ->
                candidate.transportRunId == event.transportRunId &&
                    candidate.studentId == event.studentId &&
                    candidate.eventType.name == "Boarded" &&
                    candidate.occurredAtUtc <= event.occurredAtUtc &&
                    candidate.status != ManualEventOutboxStatus.Synced
            }
        }
    }

    // Wraps the record in the batch envelope with a fixed envelope event type. The student-level
    // event type goes in the payload.
    private fun ManualStudentEventOutboxRecord.toRequest(): OfflineManualStudentEventRequest =
        OfflineManualStudentEventRequest(
            clientEventId = clientEventId,
            eventType = "transport_run.manual_student_event",
            occurredAtUtc = occurredAtUtc,
            payload = OfflineManualStudentEventPayload(
                transportRunId = transportRunId,
                studentId = studentId,
                eventType = eventType,
                latitude = latitude,
                longitude = longitude,
                exceptionReason = exceptionReason,
                accuracyMeters = accuracyMeters,
            ),
        )

    // Maps the same fields to the shape used by the direct repository.
    private fun ManualStudentEventOutboxRecord.toManualEvent(): ManualStudentEvent = ManualStudentEvent(
        clientEventId = clientEventId,
        transportRunId = transportRunId,
        studentId = studentId,
        type = eventType,
        occurredAtUtc = occurredAtUtc,
        latitude = latitude,
        longitude = longitude,
        exceptionReason = exceptionReason,
        accuracyMeters = accuracyMeters,
    )

    // The exponent is capped at 6, so the shift stays at most 64 and the result never exceeds 300
    // seconds.
    private fun backoffSeconds(retryCount: Int): Int =
        minOf(300, 5 * (1 shl minOf(retryCount, 6)))

    // Only ApiException can be terminal. SessionExpiredException and every other throwable are
    // retried with backoff.
    private fun Throwable.isTerminalManualEventFailure(): Boolean =
        this is ApiException && statusCode in 400..499 && statusCode !in setOf(401, 408, 429)

    // ApiException and SessionExpiredException supply the same diagnostic fields. Any other
    // throwable uses its class name as the error code and its message, or that name, as the
    // detail.
    private fun Throwable.toManualEventFailureDiagnostic(): ManualEventFailureDiagnostic =
        when (this) {
            is ApiException -> ManualEventFailureDiagnostic(
                httpStatus = statusCode,
                errorCode = errorCode,
                detail = detail ?: message,
                traceId = traceId,
            )
            is SessionExpiredException -> ManualEventFailureDiagnostic(
                httpStatus = statusCode,
                errorCode = errorCode,
                detail = detail ?: message,
                traceId = traceId,
            )
            else -> ManualEventFailureDiagnostic(
                httpStatus = null,
                errorCode = this::class.simpleName,
                detail = message ?: this::class.simpleName ?: "Unknown client failure",
                traceId = null,
            )
        }
}
