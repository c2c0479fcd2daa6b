/*
 * Declares the suspending submission of a batch of offline events, returning the server's batch
 * response or a failure as a Result.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.OfflineEventsBatchRequest
import com.example.placeholder.data.models.OfflineEventsBatchResponse

interface OfflineEventsRepositoryContract {
    suspend fun submit(
        request: OfflineEventsBatchRequest,
    ): Result<OfflineEventsBatchResponse>
}
