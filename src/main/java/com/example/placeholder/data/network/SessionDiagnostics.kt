/*
 * Builds SessionDiagnostic values and passes them to a replaceable sink, which prints them by
 * default. Also maps a refresh ApiException to a permanent SessionEndReason, or to null.
 */
package com.example.placeholder.data.network


class SessionDiagnostics(private val sink: (SessionDiagnostic) -> Unit = { println("AuthSession $it") }) {
    // Creates one SessionDiagnostic per call and passes it to the sink synchronously. Omitted
    // details stay null.
    fun record(
        kind: SessionDiagnosticKind,
        trigger: RefreshTrigger? = null,
        reason: SessionEndReason? = null,
        httpStatus: Int? = null,
    ) = sink(SessionDiagnostic(kind, trigger, reason, httpStatus))
}

/** Classifies permanent refresh rejection. */
internal fun ApiException.permanentRefreshReason(): SessionEndReason? {
    // Only 400, 401 and 403 can be permanent, so a 500 carrying REFRESH_TOKEN_INVALID still yields
    // null.
    if (statusCode !in setOf(400, 401, 403)) return null
    // Codes are matched exactly, with several spellings for each reason. An unknown code returns
    // null even with a 401.
    return when (errorCode) {
        "REFRESH_TOKEN_INVALID", "Authentication.RefreshTokenInvalid", "RefreshToken.Invalid", "Authentication.InvalidRefreshToken" ->
            SessionEndReason.REFRESH_TOKEN_INVALID
        "REFRESH_TOKEN_EXPIRED", "Authentication.RefreshTokenExpired", "RefreshToken.Expired" ->
            SessionEndReason.REFRESH_TOKEN_EXPIRED
        "REFRESH_TOKEN_REVOKED", "Authentication.RefreshTokenRevoked", "RefreshToken.Revoked" ->
            SessionEndReason.REFRESH_TOKEN_REVOKED
        "SESSION_REVOKED", "Authentication.SessionRevoked" -> SessionEndReason.SESSION_REVOKED
        "ACCOUNT_REVOKED", "Authentication.AccountRevoked" -> SessionEndReason.ACCOUNT_REVOKED
        else -> null
    }
}
