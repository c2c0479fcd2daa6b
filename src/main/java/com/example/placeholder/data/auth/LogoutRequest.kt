package com.example.placeholder.data.auth

import kotlinx.serialization.Serializable

/** Revokes one refresh token on the server. */
@Serializable
data class LogoutRequest(
    val refreshToken: String
)
