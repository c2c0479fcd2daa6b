/*
 * Declares the data-access contract for transport runs: listing the day's runs, starting one,
 * reading the active run, recording manual student events, location pings and NFC taps, and
 * completing the run. Every suspend call reports its outcome through Result. Defaulted members
 * either fail with UnsupportedOperationException for unsupported actions or succeed with null for
 * optional lookups. getTodayPage is built on getToday, and recordLocationBatch is built on
 * recordLocation.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.AssignedTransportRunDetails
import com.example.placeholder.data.models.CompleteTransportRunResult
import com.example.placeholder.data.models.ExitLocationExplanation
import com.example.placeholder.data.models.ManualStudentCandidate
import com.example.placeholder.data.models.ManualStudentEvent
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.OfflineStudentEventResult
import com.example.placeholder.data.models.PagedData
import com.example.placeholder.data.models.RecordManualStudentEventResult
import com.example.placeholder.data.models.RecordNfcTapRequest
import com.example.placeholder.data.models.RecordNfcTapResult
import com.example.placeholder.data.models.RecordRunLocationBatchRequest
import com.example.placeholder.data.models.RecordRunLocationBatchResult
import com.example.placeholder.data.models.RecordRunLocationResult
import com.example.placeholder.data.models.RunLocationPing
import com.example.placeholder.data.models.StartTransportRunResult
import com.example.placeholder.data.models.TransportRunCompletionRequirements
import com.example.placeholder.data.models.TransportRunDelayNoticeResult
import com.example.placeholder.data.models.TransportRunSnapshotDetails
import com.example.placeholder.data.models.TransportRunSummary

/**
 * An implementation must supply getToday, start, getActive, getCompletionRequirements,
 * getManualStudentCandidates, recordManualEvent, recordLocation and complete, and overriding any
 * other member replaces its fallback.
 */
interface TransportRunsRepositoryContract {
    /**
     * Returns the whole day's list at once, and getTodayPage calls it again for every page it
     * builds.
     */
    suspend fun getToday(serviceDate: String): Result<List<TransportRunSummary>>
    /** Page-обёртка над getToday: полный список режется на страницы на стороне клиента. */
    suspend fun getTodayPage(serviceDate: String, pageNumber: Int, pageSize: Int): Result<PagedData<TransportRunSummary>> =
        getToday(serviceDate).map { trips ->
            val from = ((pageNumber - 1) * pageSize).coerceAtMost(trips.size)
            // pageNumber is 1-based: for 10 runs, pageSize 4 and page 3, from is 8 and to is
            // min(12, 10) = 10, giving two runs. A page past the end, such as page 5, clamps from
            // to 10 and yields an empty list.
            val to = (from + pageSize).coerceAtMost(trips.size)
            // Ceiling division: 10 runs at 4 per page give (10 + 3) / 4 = 3 pages, and an empty
            // list gives 0 pages rather than 1.
            val pages = if (trips.isEmpty()) 0 else ((trips.size + pageSize - 1) / pageSize)
            // pageNumber is passed back unchanged, even when it lies past the last page.
            PagedData(trips.subList(from, to), pageNumber, pageSize, trips.size, pages)
        }
    /** Детали назначенного заезда. */
    suspend fun getAssignedDetails(transportRunId: String): Result<AssignedTransportRunDetails> =
        Result.failure(UnsupportedOperationException("Assigned run details are unavailable."))
    suspend fun start(transportRunId: String, startExceptionReason: String? = null): Result<StartTransportRunResult>
    suspend fun getActive(): Result<ActiveTransportRunDetails?>
    /** Закэшированная активная смена; по умолчанию null. */
    fun getCachedActive(): ActiveTransportRunDetails? = null
    suspend fun getCompletionRequirements(transportRunId: String): Result<TransportRunCompletionRequirements>
    /** Snapshot заезда; по умолчанию успешный null. */
    suspend fun getRunSnapshot(transportRunId: String): Result<TransportRunSnapshotDetails?> =
        Result.success(null)
    suspend fun getManualStudentCandidates(transportRunId: String): Result<List<ManualStudentCandidate>>
    suspend fun recordManualEvent(event: ManualStudentEvent): Result<RecordManualStudentEventResult>
    /** Запоминает принятое событие; по умолчанию ничего не делает. */
    fun rememberAcceptedEvent(event: ManualStudentEventOutboxRecord, result: OfflineStudentEventResult?) = Unit
    /**
     * recordLocationBatch's default calls this once per ping in list order, and the inline map's
     * non-local return stops at the first failure, so later pings in that batch are never sent.
     */
    suspend fun recordLocation(ping: RunLocationPing): Result<RecordRunLocationResult>
    /**
     * There is no batch endpoint: the pings go one at a time through recordLocation, and the
     * first failure fails the whole batch, so the caller keeps every ping for a later try.
     */
    suspend fun recordLocationBatch(
        transportRunId: String,
        request: RecordRunLocationBatchRequest,
    ): Result<RecordRunLocationBatchResult> = Result.success(
        RecordRunLocationBatchResult(
            request.pings.map { ping -> recordLocation(ping).getOrElse { return Result.failure(it) } },
        ),
    )
    suspend fun recordNfcTap(
        transportRunId: String,
        request: RecordNfcTapRequest,
    ): Result<RecordNfcTapResult> = Result.failure(UnsupportedOperationException("NFC recording is unavailable."))
    /**
     * Unlike the unsupported write actions, this lookup succeeds with null, so callers see no
     * explanation rather than an error.
     */
    suspend fun getExitLocationExplanation(
        transportRunId: String,
        studentEventId: String,
    ): Result<ExitLocationExplanation?> = Result.success(null)
    suspend fun recordExitLocationExplanation(
        transportRunId: String,
        studentEventId: String,
        reason: String,
    ): Result<ExitLocationExplanation> = Result.failure(UnsupportedOperationException("Exit explanations are unavailable."))
    suspend fun createDelayNotice(
        transportRunId: String,
        clientEventId: String,
        delayMinutes: Int,
        reason: String,
    ): Result<TransportRunDelayNoticeResult> =
        Result.failure(UnsupportedOperationException("Delay notices are unavailable."))
    /**
     * Only vehicleQrCode has a default, so callers must always pass the confirmation flag and the
     * exception reason, even when the reason is null.
     */
    suspend fun complete(
        transportRunId: String,
        confirmStudentsRemaining: Boolean,
        completionExceptionReason: String?,
        vehicleQrCode: String? = null,
    ): Result<CompleteTransportRunResult>
}
