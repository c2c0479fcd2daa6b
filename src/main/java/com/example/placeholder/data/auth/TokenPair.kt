/*
 * Holds access and refresh tokens with optional expiry strings and a permission list; only the two
 * tokens must be present when deserializing.
 */
package com.example.placeholder.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(
    val accessToken: String,
    val accessTokenExpiresAtUtc: String? = null,
    val refreshToken: String,
    val refreshTokenExpiresAtUtc: String? = null,
    val permissions: List<String> = emptyList()
)
