/*
 * Calls the transport-run emergency endpoints through a shared Ktor HttpClient and turns each
 * outcome into a Result. Every request attaches the caller's SessionScope under the
 * expectedSessionScope attribute. Each response is unwrapped from a DataEnvelope, and a null data
 * field counts as a failure. The private result helper converts thrown errors into Result.failure,
 * so callers never need try/catch.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.auth.DataEnvelope
import com.example.placeholder.data.models.EmergencyDetails
import com.example.placeholder.data.models.RaiseEmergencyRequest
import com.example.placeholder.data.models.RaiseEmergencyResult
import com.example.placeholder.data.network.SessionScope
import com.example.placeholder.data.network.expectedSessionScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException

class EmergenciesRepository(
    private val client: HttpClient,
) : EmergenciesRepositoryContract {
    override suspend fun raise(
        scope: SessionScope,
        runId: String,
        request: RaiseEmergencyRequest,
    ): Result<RaiseEmergencyResult> = result {
        val envelope =
            client.post("api/transport-runs/$runId/emergencies") {
                attributes.put(expectedSessionScope, scope)
                contentType(ContentType.Application.Json)
                setBody(request)
            }.body<DataEnvelope<RaiseEmergencyResult>>()
        // A missing data field throws here, so the helper reports it as a failure rather than
        // returning null.
        envelope.data ?: throw MissingResponseDataException()
    }

    override suspend fun open(
        scope: SessionScope,
        runId: String,
    ): Result<EmergencyDetails?> = result {
        val response =
            client.get("api/transport-runs/$runId/emergencies/open") {
                attributes.put(expectedSessionScope, scope)
            }
        // A 204 response means no emergency is open, giving success(null) without reading the
        // body. Any other status, errors included, is decoded as an envelope, and a decoding
        // exception becomes a failure.
        if (response.status == HttpStatusCode.NoContent) {
            null
        } else {
            val envelope = response.body<DataEnvelope<EmergencyDetails>>()
            envelope.data ?: throw MissingResponseDataException()
        }
    }

    override suspend fun details(
        scope: SessionScope,
        id: String,
    ): Result<EmergencyDetails> = result {
        val envelope =
            client.get("api/transport-emergencies/$id") {
                attributes.put(expectedSessionScope, scope)
            }.body<DataEnvelope<EmergencyDetails>>()
        envelope.data ?: throw MissingResponseDataException()
    }

    // Wraps failures in a Result but lets cancellation propagate.
    private suspend fun <T> result(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
}
