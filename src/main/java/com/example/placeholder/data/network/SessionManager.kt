package com.example.placeholder.data.network

import com.example.placeholder.data.auth.AccountSession
import com.example.placeholder.data.auth.AuthSession

import kotlin.time.Instant

/** Missing or unparseable instants count as not expired. */
internal fun String?.expired(now: Instant): Boolean {
    if (this == null) return false
    // A parse failure falls back to false, so a malformed timestamp never forces expiry; equal to
    // now counts as expired.
    return runCatching { Instant.parse(this) <= now }.getOrDefault(false)
}

internal fun AccountSession.credential(): AuthSession = AuthSession(
    accessToken = tokens.accessToken,
    accessTokenExpiresAtUtc = tokens.accessTokenExpiresAtUtc,
    refreshToken = tokens.refreshToken,
    refreshTokenExpiresAtUtc = tokens.refreshTokenExpiresAtUtc,
    "",
    userAccountId = userAccountId,
    permissions = tokens.permissions,
)
