/*
 * Serializable reasons a session ended, from user logout to token, session or account revocation.
 */
package com.example.placeholder.data.network

import kotlinx.serialization.Serializable

@Serializable
enum class SessionEndReason {
    USER_LOGOUT,
    REFRESH_TOKEN_EXPIRED,
    REFRESH_TOKEN_REVOKED,
    REFRESH_TOKEN_INVALID,
    SESSION_REVOKED,
    ACCOUNT_REVOKED,
}
