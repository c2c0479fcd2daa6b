/*
 * Answers an offline batch submission by sending each item as a single manual event through the
 * view model's repository, then packing each recorded event into the batch response shape. Items
 * are rebuilt as ManualStudentEvent values and sent one after another. The results keep the
 * request's order and each item's clientEventId, so the response lines up with the request.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ManualStudentEvent
import com.example.placeholder.data.models.OfflineEventDisposition
import com.example.placeholder.data.models.OfflineEventsBatchRequest
import com.example.placeholder.data.models.OfflineEventsBatchResponse
import com.example.placeholder.data.models.OfflineEventsBatchResult
import com.example.placeholder.data.models.OfflineStudentEventResult
import com.example.placeholder.data.repository.OfflineEventsRepositoryContract

/**
 * Adapts per-event manual recording to the batch contract used for offline events.
 */
private class PerEventOfflineEventsRepository(
    private val viewModel: ActiveTransportRunViewModel,
) : OfflineEventsRepositoryContract {
    /**
     * An empty events list makes no calls and returns success with an empty result list.
     */
    override suspend fun submit(request: OfflineEventsBatchRequest): Result<OfflineEventsBatchResponse> {
        // Records events one at a time in request order, keeping each clientEventId.
        val results = request.events.map { item ->
            val recorded = viewModel.repository.recordManualEvent(
                ManualStudentEvent(
                    clientEventId = item.clientEventId,
                    transportRunId = item.payload.transportRunId,
                    studentId = item.payload.studentId,
                    type = item.payload.eventType,
                    occurredAtUtc = item.occurredAtUtc,
                    latitude = item.payload.latitude,
                    longitude = item.payload.longitude,
                    exceptionReason = item.payload.exceptionReason,
                    accuracyMeters = item.payload.accuracyMeters,
                ),
            )
            // One failure fails the whole batch; results for events already recorded are
            // discarded, not rolled back.
            val event = recorded.getOrElse { failure -> return Result.failure(failure) }
            // Pairs the request's clientEventId with the server's eventId, letting the caller
            // match queued entries to recorded events.
            OfflineEventsBatchResult(
                clientEventId = item.clientEventId,
                disposition = if (event.disposition.name == "Accepted") {
                    OfflineEventDisposition.Accepted
                } else {
                    // Every disposition whose name is not exactly "Accepted" lands here, since the
                    // comparison is by enum name.
                    OfflineEventDisposition.AlreadyProcessed
                },
                studentEvent = OfflineStudentEventResult(
                    eventId = event.eventId,
                    studentId = event.studentId,
                    eventType = event.eventType,
                    exitLocationAssessment = event.exitLocationAssessment,
                ),
            )
        }
        // Reached only when every item was recorded successfully.
        return Result.success(OfflineEventsBatchResponse(results))
    }
}
