package com.example.placeholder.viewmodel

import com.example.placeholder.data.auth.SupervisorRoleRequiredException
import com.example.placeholder.data.network.ApiException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException

/**
 * Maps a failure of the authorize path to the kind of error shown to the user.
 * HTTP failures are told apart by status code; timeouts and other I/O
 * failures get their own kinds.
 */
private fun Throwable.toAuthErrorKind(): AuthErrorKind = when (this) {
    is SupervisorRoleRequiredException -> AuthErrorKind.SUPERVISOR_ROLE_REQUIRED
    is ApiException -> when (statusCode) {
        // Only these four 4xx codes have their own kinds; any other status outside 500..599, such
        // as 404, falls through to UNKNOWN.
        400 -> AuthErrorKind.INVALID_DATA
        401 -> AuthErrorKind.INVALID_CREDENTIALS
        403 -> AuthErrorKind.FORBIDDEN
        429 -> AuthErrorKind.RATE_LIMITED
        in 500..599 -> AuthErrorKind.SERVER
        else -> AuthErrorKind.UNKNOWN
    }
    is HttpRequestTimeoutException -> AuthErrorKind.TIMEOUT
    is IOException -> AuthErrorKind.OFFLINE
    else -> AuthErrorKind.UNKNOWN
}
