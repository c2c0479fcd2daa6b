/*
 * Holds one signed-in account's id, its token pair and its tenants, serializable with
 * kotlinx.serialization.
 */
package com.example.placeholder.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class AccountSession(
    val userAccountId: String,
    val tokens: TokenPair,
    val tenants: List<AuthTenant>,
)
