/*
 * Holds a single refresh token string as a kotlinx-serializable request body.
 */
package com.example.placeholder.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String
)
