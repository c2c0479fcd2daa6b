/*
 * Holds a decoded login result; tenants default to empty and both token pairs to null when
 * omitted.
 */
package com.example.placeholder.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginPayload(
    val userAccountId: String,
    val requiresTenantSelection: Boolean,
    val tenants: List<AuthTenant> = emptyList(),
    val tokens: TokenPair? = null,
    val accountSessionTokens: TokenPair? = null
)
