/*
 * Posts a mobile app version check request as JSON and decodes the reply as a DataEnvelope holding
 * a MobileAppVersionCheck.
 */
package com.example.placeholder.data.api

import com.example.placeholder.data.auth.DataEnvelope
import com.example.placeholder.data.models.CheckMobileAppVersionRequest
import com.example.placeholder.data.models.MobileAppVersionCheck
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class MobileAppVersionsApi(private val client: HttpClient) {

    suspend fun check(request: CheckMobileAppVersionRequest): DataEnvelope<MobileAppVersionCheck> =
        client.post("api/mobile-app-versions/check") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
}
