/*
 * Wraps the authentication HTTP calls on a shared Ktor client. Each call posts a JSON body, and
 * all but logout decode the reply into a DataEnvelope.
 */
package com.example.placeholder.data.auth

import com.example.placeholder.data.network.Endpoints
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class AuthApi(
    private val client: HttpClient,
) {
    /**
     * Posts the login request and decodes the reply as a DataEnvelope of LoginPayload.
     */
    suspend fun login(request: LoginRequest): DataEnvelope<LoginPayload> {
        return client.post(Endpoints.AUTH_LOGIN) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
    }

    suspend fun refresh(request: RefreshRequest): DataEnvelope<TokenPair> {
        return client.post(Endpoints.AUTH_REFRESH) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
    }

    /**
     * The only call here that sends a bearer token. The tenant id is wrapped in
     * CreateTenantSessionRequest, and the reply is decoded as a new TokenPair.
     */
    suspend fun createTenantSession(accessToken: String, tenantId: String): DataEnvelope<TokenPair> {
        return client.post("/api/auth/tenant-session") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            setBody(CreateTenantSessionRequest(tenantId = tenantId))
        }.body()
    }

    /**
     * The response is never read, so the method returns Unit and the caller gets nothing back from
     * the server.
     */
    suspend fun logout(request: LogoutRequest) {
        client.post(Endpoints.AUTH_LOGOUT) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
    }
}
