package com.example.placeholder.data.network

/** Session expiration failure; the message falls back to "session_expired" when no detail is given. */
internal class SessionExpiredException(
    val statusCode: Int = 401,
    val errorCode: String? = null,
    val detail: String? = null,
    val traceId: String? = null,
) : Exception(detail ?: "session_expired")
