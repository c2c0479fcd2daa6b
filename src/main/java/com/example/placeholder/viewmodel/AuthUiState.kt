/*
 * Models each authentication screen state as a closed set, so an exhaustive when must cover every
 * case; only TenantSelection and Error carry data.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.auth.AuthTenant

sealed interface AuthUiState {
    data object Restoring : AuthUiState
    data object Idle : AuthUiState
    data object Loading : AuthUiState
    /**
     * By default, errorKind is null and isLoading is false, so only tenants must be supplied.
     */
    data class TenantSelection(
        val tenants: List<AuthTenant>,
        val errorKind: AuthErrorKind? = null,
        val isLoading: Boolean = false,
    ) : AuthUiState
    data object Authenticated : AuthUiState
    data object AuthenticatedOffline : AuthUiState
    data object SecureStorageUnavailable : AuthUiState
    data object LogoutStorageFailure : AuthUiState
    data class Error(val kind: AuthErrorKind, val traceId: String? = null) : AuthUiState
}
