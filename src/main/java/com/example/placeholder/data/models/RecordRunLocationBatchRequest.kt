package com.example.placeholder.data.models

/**
 * Queued pings of one run to upload together. No batch endpoint exists, so the repository sends
 * them one at a time; see TransportRunsRepositoryContract.recordLocationBatch.
 */
data class RecordRunLocationBatchRequest(
    val pings: List<RunLocationPing>,
)

/**
 * One result per uploaded ping, in request order.
 */
data class RecordRunLocationBatchResult(
    val results: List<RecordRunLocationResult>,
)
