package com.example.placeholder.data.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey
import io.ktor.util.reflect.typeInfo

object HttpClientFactory {
    /**
     * Matched against the full encoded path of the built URL, so entries keep the leading slash.
     * Matching requests skip the proactive refresh and the 401 retry.
     */
    private val AUTH_PATHS =
        setOf(
            "/api/auth/login",
            "/api/auth/refresh",
            "/api/auth/logout",
        )

    /** Returns a public client and an authenticated client using [sessionManager]. */
    fun createClients(sessionManager: SessionManager = SessionManager()): HttpClients =
        HttpClients(
            public = createPublic(),
            authenticated = createAuthenticated(sessionManager),
        )

    /** Returns an un-authenticated client for public endpoints. */
    fun createPublic(): HttpClient = create(sessionManager = null)

    fun createAuthenticated(sessionManager: SessionManager): HttpClient = create(sessionManager = sessionManager)

    /**
     * Builds a [HttpClient] with:
     * - ContentNegotiation + kotlinx.serialization JSON
     * - WebSockets
     * - HttpTimeout: request 30 s, connect 15 s, socket 30 s
     * - defaultRequest: base host + default JSON headers
     * - Auth interceptor (via [HttpSend.intercept]) when [sessionManager] is provided
     * - HttpResponseValidator: maps all non-2xx responses to [ApiException]
     *
     * The base host comes from [ApiConfig.baseHost].
     */
    private fun create(sessionManager: SessionManager?): HttpClient =
        createConfiguredClient(
            engine = platformHttpClientEngine(),
            sessionManager = sessionManager,
        )

    // `baseHost` overrides the default request host; when null, ApiConfig.baseHost is used.
    internal fun createConfiguredClient(
        engine: HttpClientEngine,
        sessionManager: SessionManager?,
        baseHost: String? = null,
    ): HttpClient {
        val client =
            HttpClient(engine) {
                // Ktor's built-in status check stays off, so non-2xx responses reach the
                // interceptor as plain calls. This lets it see a 401; the validator below does the
                // throwing.
                expectSuccess = false

                install(ContentNegotiation) {
                    json(networkJson)
                }

                install(WebSockets)

                // --- Timeouts ---
                install(HttpTimeout) {
                    requestTimeoutMillis = ApiConfig.REQUEST_TIMEOUT_MILLIS
                    connectTimeoutMillis = ApiConfig.CONNECT_TIMEOUT_MILLIS
                    socketTimeoutMillis = ApiConfig.SOCKET_TIMEOUT_MILLIS
                }

                defaultRequest {
                    url(baseHost ?: ApiConfig.baseHost)
                    headers.append(HttpHeaders.Accept, ContentType.Application.Json.toString())
                    // The identity is bound when the request is built. The interceptor compares it
                    // with the live session before and after sending.
                    sessionManager?.currentIdentity()?.let { identity ->
                        attributes.put(BoundSessionIdentity, identity)
                    }
                    // This build-time header is replaced in the interceptor with whatever token is
                    // current at send time.
                    sessionManager?.currentToken()?.let { token ->
                        header(HttpHeaders.Authorization, "Bearer $token")
                    }
                }

                // --- Response validator: map non-2xx to ApiException ---
                HttpResponseValidator {
                    validateResponse { response ->
                        // A WebSocket upgrade (101) carries the session, not a body to read.
                        if (response.status == HttpStatusCode.SwitchingProtocols) return@validateResponse
                        val body = response.bodyAsText()
                        val errorInfo = ApiErrorParser.parse(body)
                        // Only non-2xx responses throw. The status code and parsed error fields
                        // travel on the ApiException.
                        if (!response.status.isSuccess()) {
                            throw ApiException(
                                statusCode = response.status.value,
                                message = errorInfo.message,
                                errorCode = errorInfo.code,
                                traceId = errorInfo.traceId,
                                title = errorInfo.title,
                                detail = errorInfo.detail,
                                validationErrors = errorInfo.validationErrors,
                            )
                        }
                    }
                }
            }

        // Auth interceptor via HttpSend: proactively refreshes an unusable access token
        // and retries once after a 401. HttpSend gives access to the response status code.
        if (sessionManager != null) {
            client.plugin(HttpSend).intercept { request ->
                val identity = request.attributes.getOrNull(BoundSessionIdentity)
                    ?: throw SessionExpiredException()
                checkScope(identity, request, sessionManager)
                sessionManager.ensurePersistence()

                val isAuthPath =
                    request.url.build().encodedPath in AUTH_PATHS

                // True means a refresh already ran for this request. A later 401 is then returned
                // without a second refresh.
                val usedExpiredToken =
                    if (sessionManager.isAccessTokenUsable() || isAuthPath) {
                        false
                    } else {
                        when (val result = sessionManager.refreshSingleFlight()) {
                            RefreshResult.Refreshed -> true
                            is RefreshResult.DefinitivelyExpired -> throw SessionExpiredException()
                            RefreshResult.SessionChanged -> throw SessionExpiredException()
                            // A temporary refresh failure surfaces its cause without sending the request.
                            is RefreshResult.TemporarilyUnavailable -> throw result.cause
                        }
                    }
                // Checked again because the refresh may have switched or ended the session.
                checkScope(identity, request, sessionManager)
                sessionManager.ensurePersistence()

                // Drop the build-time header. With no current token the request goes out without
                // Authorization.
                request.headers.remove(HttpHeaders.Authorization)
                sessionManager.currentToken()?.let { token ->
                    request.headers.append(HttpHeaders.Authorization, "Bearer $token")
                }

                val call = execute(request)
                checkScope(identity, request, sessionManager)
                // Retry only a 401 on a non-auth path whose token was not already refreshed here.
                if (
                    usedExpiredToken ||
                    call.response.status.value != 401 ||
                    isAuthPath
                ) {
                    return@intercept call
                }
                checkScope(identity, request, sessionManager)

                // The server rejected the token: hand the rejected token to
                // `refreshAfterUnauthorized`, which decides whether a refresh happens.
                val authorization = request.headers[HttpHeaders.Authorization]
                // This is the token the server actually saw; it is null when no header was sent.
                val rejectedToken = authorization?.removePrefix("Bearer ")
                val retryToken =
                    when (val result = sessionManager.refreshAfterUnauthorized(rejectedToken)) {
                        RefreshResult.Refreshed -> {
                            // Re-check the session scope before reading the refreshed token.
                            checkScope(identity, request, sessionManager)
                            sessionManager.ensurePersistence()
                            sessionManager.currentToken()
                        }

                        is RefreshResult.DefinitivelyExpired,
                        RefreshResult.SessionChanged,
                        is RefreshResult.TemporarilyUnavailable ->
                            // No retry: return the original 401 response.
                            return@intercept call
                    } ?: return@intercept call
                // A null or blank refreshed token leaves the original 401 as the result.
                if (retryToken.isBlank()) return@intercept call

                // Retry once with the refreshed token.
                request.headers.remove(HttpHeaders.Authorization)
                request.headers.append(HttpHeaders.Authorization, "Bearer $retryToken")

                // The retried response is returned whatever its status, so there is at most one
                // retry per request.
                val retriedCall = execute(request)
                checkScope(identity, request, sessionManager)
                retriedCall
            }
        }

        return client
    }
}

/**
 * A null identity skips the first check. The scope check applies only when the request carries an
 * expected scope.
 */
private fun checkScope(
    identity: SessionIdentity?,
    builder: HttpRequestBuilder,
    sessionManager: SessionManager,
) {
    // Fails when the bound identity or the expected scope no longer matches the current session.
    if (identity != null && !sessionManager.isCurrent(identity)) throw SessionExpiredException()
    val expectedScope = builder.attributes.getOrNull(expectedSessionScope)
    if (expectedScope != null && sessionManager.currentScope() != expectedScope) {
        throw SessionExpiredException()
    }
}

internal val BoundSessionIdentity: AttributeKey<SessionIdentity> =
    AttributeKey("BoundSessionIdentity", typeInfo<SessionIdentity>())

public val expectedSessionScope: AttributeKey<SessionScope> =
    AttributeKey("ExpectedSessionScope", typeInfo<SessionScope>())

/**
 * Null when there is no current session; the scope keeps only the session's user account and
 * tenant ids.
 */
public fun SessionManager.currentScope(): SessionScope? =
    currentSession()?.let { session ->
        SessionScope(
            userAccountId = session.userAccountId,
            tenantId = session.tenantId,
        )
    }
