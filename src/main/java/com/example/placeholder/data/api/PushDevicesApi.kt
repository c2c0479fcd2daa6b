/*
 * Wraps the shared HTTP client to register a device for push notifications and to deactivate a
 * registration by its id, both under the same devices path.
 */
package com.example.placeholder.data.api

import com.example.placeholder.data.auth.DataEnvelope
import com.example.placeholder.data.models.PushDeviceRegistration
import com.example.placeholder.data.models.RegisterPushDeviceRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class PushDevicesApi(
    private val client: HttpClient,
) {
    suspend fun register(request: RegisterPushDeviceRequest): DataEnvelope<PushDeviceRegistration> {
        // Sends the request as JSON, and body() decodes the reply into the declared return type, a
        // DataEnvelope holding the registration.
        return client.post("api/notifications/devices") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
    }

    suspend fun deactivate(registrationId: String) {
        // The response is not read and nothing is returned to the caller.
        client.delete("api/notifications/devices/$registrationId")
    }
}
