/*
 * Uploads offline events as one JSON batch POST and decodes the reply as a DataEnvelope of the
 * batch response.
 */
package com.example.placeholder.data.api

import com.example.placeholder.data.auth.DataEnvelope
import com.example.placeholder.data.models.OfflineEventsBatchRequest
import com.example.placeholder.data.models.OfflineEventsBatchResponse
import com.example.placeholder.data.network.Endpoints
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class OfflineEventsApi(private val client: HttpClient) {

    /**
     * body() infers its target type from the declared return type; a reply that does not fit it
     * makes the call throw.
     */
    suspend fun submit(request: OfflineEventsBatchRequest): DataEnvelope<OfflineEventsBatchResponse> =
        client.post(Endpoints.OFFLINE_EVENTS_BATCH) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
}
