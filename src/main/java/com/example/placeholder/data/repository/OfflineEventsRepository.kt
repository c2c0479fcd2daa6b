/*
 * Submits a batch of offline events through the API and wraps the server's reply in a Result.
 * Exceptions become failures, while coroutine cancellation is rethrown.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.api.OfflineEventsApi
import com.example.placeholder.data.models.OfflineEventsBatchRequest
import com.example.placeholder.data.models.OfflineEventsBatchResponse
import java.util.concurrent.CancellationException

class OfflineEventsRepository(
    private val api: OfflineEventsApi,
) : OfflineEventsRepositoryContract {

    override suspend fun submit(
        request: OfflineEventsBatchRequest,
    ): Result<OfflineEventsBatchResponse> {
        return try {
            val response = api.submit(request)
            // A reply without data still counts as success, using a default
            // OfflineEventsBatchResponse, unlike the version check, which fails on missing data.
            Result.success(response.data ?: OfflineEventsBatchResponse())
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }
}
