/*
 * A sealed set of two outcomes: authenticated, or a list of tenants awaiting a choice.
 */
package com.example.placeholder.data.auth

sealed interface AuthResult {
    data object Authenticated : AuthResult

    data class TenantSelectionRequired(
        val tenants: List<AuthTenant>,
    ) : AuthResult
}
