package com.example.placeholder.data.auth

import kotlinx.serialization.Serializable

/**
 * The picture of an active sign-in.
 *
 * Marked [Serializable] so it can be written and read via kotlinx.serialization. The optional
 * expiry fields and the permissions list may be absent and are then read as their defaults.
 */
@Serializable
data class AuthSession(
    val accessToken: String,
    val accessTokenExpiresAtUtc: String? = null,
    val refreshToken: String,
    val refreshTokenExpiresAtUtc: String? = null,
    val tenantId: String,
    val userAccountId: String,
    val permissions: List<String> = emptyList(),
)
