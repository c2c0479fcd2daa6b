/*
 * Drives a sign-in screen: it restores a stored session, logs in by phone and password, picks a
 * tenant and logs out, publishing each outcome as an AuthUiState on a StateFlow. restoreSession,
 * login and selectTenant share loginJob, and each returns early while that job is active, so only
 * one runs at a time. Every operation bumps operationGeneration, and a coroutine writes its result
 * only if the counter still equals the value it took at start. pendingRequest carries a login
 * request across the tenant-choice step so that selectTenant can resend it with a tenant id.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.auth.AuthRepository
import com.example.placeholder.data.auth.AuthResult
import com.example.placeholder.data.auth.LoginRequest
import com.example.placeholder.data.auth.SupervisorRoleRequiredException
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.RefreshResult
import com.example.placeholder.data.network.SessionExpiredException
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.SessionRestoreResult
import com.example.placeholder.settings.SharedAppSettings
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    internal val repository: AuthRepository,
    internal val sessionManager: SessionManager,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope or its other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Starts as Restoring until restoreSession settles on a state.
     */
    internal val _state = MutableStateFlow<AuthUiState>(AuthUiState.Restoring)
    val state: StateFlow<AuthUiState> = _state
    /**
     * Holds the latest restore, login or tenant-selection job. Logout's coroutine is not stored
     * here, so it never blocks those calls.
     */
    private var loginJob: Job? = null
    /**
     * Set only after a login that needs a tenant choice while no account is current; cleared on
     * success, failure, logout and dispose.
     */
    private var pendingRequest: LoginRequest? = null

    // Bumped by each operation; results of superseded operations are dropped.
    private var operationGeneration = 0L

    fun restoreSession() {
        if (loginJob?.isActive == true) return
        val generation = ++operationGeneration
        // With an account in memory but no session, the tenant choice or Idle is shown at once,
        // before storage is read.
        if (sessionManager.currentSession() == null && sessionManager.currentAccount() != null) {
            _state.value = accountSelectionOrIdle()
        }
        loginJob = scope.launch {
            try {
                // If storage is temporarily unreadable, the state becomes SecureStorageUnavailable
                // and no refresh is tried.
                if (sessionManager.restoreFromStorage() is SessionRestoreResult.TemporarilyUnavailable) {
                    if (generation == operationGeneration) {
                        _state.value = AuthUiState.SecureStorageUnavailable
                    }
                    return@launch
                }
                val session = sessionManager.currentSession()
                // Chooses in order: no session gives tenant choice or Idle; a usable token gives
                // Authenticated; otherwise one shared refresh decides. If the session changed
                // during the refresh, a surviving session counts as offline.
                val restoredState = when {
                    session == null -> accountSelectionOrIdle()
                    sessionManager.isAccessTokenUsable() -> AuthUiState.Authenticated
                    else -> when (val refresh = sessionManager.refreshSingleFlight()) {
                        RefreshResult.Refreshed -> AuthUiState.Authenticated
                        is RefreshResult.DefinitivelyExpired -> accountSelectionOrIdle()
                        RefreshResult.SessionChanged -> if (sessionManager.currentSession() != null) {
                            AuthUiState.AuthenticatedOffline
                        } else {
                            accountSelectionOrIdle()
                        }
                        is RefreshResult.TemporarilyUnavailable -> AuthUiState.AuthenticatedOffline
                    }
                }
                if (generation == operationGeneration) {
                    _state.value = restoredState
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not handled as a restore failure below.
                throw e
            } catch (_: Exception) {
                // On any other failure, a session still in memory means offline use; without one
                // the storage is reported unavailable.
                if (generation == operationGeneration) {
                    _state.value = if (sessionManager.currentSession() != null) {
                        AuthUiState.AuthenticatedOffline
                    } else {
                        AuthUiState.SecureStorageUnavailable
                    }
                }
            }
        }
    }

    /**
     * With saved tenants A and B this gives TenantSelection([A, B]); with an empty list it gives
     * Idle.
     */
    private fun accountSelectionOrIdle(): AuthUiState =
        sessionManager.savedTenants().takeIf { it.isNotEmpty() }
            ?.let { AuthUiState.TenantSelection(it) }
            ?: AuthUiState.Idle

    /**
     * Acts only from the two states a retry can recover from; in any other state it does nothing.
     */
    fun retrySavedSession() {
        if (_state.value !is AuthUiState.AuthenticatedOffline &&
            _state.value !is AuthUiState.SecureStorageUnavailable
        ) return
        restoreSession()
    }

    fun login(countryCode: String, phoneNumber: String, password: String) {
        if (loginJob?.isActive == true) return
        submit(
            LoginRequest(
                countryCode = countryCode,
                phoneNumber = phoneNumber.removePrefix("0"),
                password = password,
            ),
        )
    }

    /**
     * With a current account, the repository switches tenant directly. Otherwise the pending login
     * is resent with the tenant id, and without a pending request the call is ignored.
     */
    fun selectTenant(tenantId: String) {
        if (loginJob?.isActive == true) return
        if (sessionManager.currentAccount() != null) {
            // Captured so a failure can tell whether another authentication replaced this one
            // while the call ran.
            val authenticationGeneration = sessionManager.authenticationGeneration()
            val generation = ++operationGeneration
            loginJob = scope.launch {
                // The loading state is written without a generation check, since it runs first in
                // the new coroutine.
                _state.value = AuthUiState.TenantSelection(
                    sessionManager.savedTenants(),
                    isLoading = true,
                )
                try {
                    repository.selectTenant(tenantId)
                    if (generation == operationGeneration) {
                        _state.value = AuthUiState.Authenticated
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (generation == operationGeneration) {
                        // If authentication moved on meanwhile, the failure is stale and the state
                        // follows the current session. If the account remains, the tenant list is
                        // shown again with the error; if not, a plain error is shown.
                        _state.value = if (
                            !sessionManager.isAuthenticationCurrent(authenticationGeneration)
                        ) {
                            if (sessionManager.currentSession() != null) {
                                AuthUiState.Authenticated
                            } else {
                                accountSelectionOrIdle()
                            }
                        } else if (sessionManager.currentAccount() != null) {
                            AuthUiState.TenantSelection(
                                tenants = sessionManager.savedTenants(),
                                errorKind = e.toAuthErrorKind(),
                            )
                        } else {
                            AuthUiState.Error(e.toAuthErrorKind())
                        }
                    }
                }
            }
            return
        }
        val oldRequest = pendingRequest ?: return
        // The resent request is not kept again, so a second tenant prompt cannot reuse the
        // password.
        submit(oldRequest.copy(tenantId = tenantId), retainPasswordForTenantChoice = false)
    }

    private fun submit(request: LoginRequest, retainPasswordForTenantChoice: Boolean = true) {
        val generation = ++operationGeneration
        loginJob = scope.launch {
            _state.value = AuthUiState.Loading
            try {
                val result = repository.login(request)
                // A superseded login leaves pendingRequest and the state untouched.
                if (generation != operationGeneration) return@launch
                when (result) {
                    is AuthResult.Authenticated -> {
                        pendingRequest = null
                        _state.value = AuthUiState.Authenticated
                    }
                    is AuthResult.TenantSelectionRequired -> {
                        // The request is kept only when retention is allowed and no account is
                        // current; with an account, selectTenant takes the account path instead.
                        pendingRequest = request.takeIf { retainPasswordForTenantChoice }
                            ?.takeIf { sessionManager.currentAccount() == null }
                        _state.value = AuthUiState.TenantSelection(result.tenants)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation != operationGeneration) return@launch
                pendingRequest = null
                // An expired session is not shown as an error: a session still present counts as
                // authenticated; otherwise the tenant choice or Idle is shown.
                _state.value = if (e is SessionExpiredException) {
                    if (sessionManager.currentSession() != null) {
                        AuthUiState.Authenticated
                    } else {
                        accountSelectionOrIdle()
                    }
                } else {
                    // A trace id is shown only when the failure is an ApiException.
                    AuthUiState.Error(e.toAuthErrorKind(), (e as? ApiException)?.traceId)
                }
            }
        }
    }

    /**
     * Bumping the generation and cancelling loginJob drops any in-flight restore, login or tenant
     * result before logout starts.
     */
    fun logout() {
        pendingRequest = null
        operationGeneration++
        loginJob?.cancel()
        sessionManager.beginAuthentication()
        // The handle is taken after beginAuthentication and passed to the repository, so logout
        // acts on that handle.
        val handle = sessionManager.currentHandle()
        scope.launch {
            // The session is read from the handle before logout, so its caches can still be found
            // after the session is gone.
            val completedSession = handle?.session
            try {
                repository.logout(handle)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // If logout fails, the state becomes LogoutStorageFailure and the per-session
                // caches are kept.
                _state.value = AuthUiState.LogoutStorageFailure
                return@launch
            }
            completedSession?.let {
                SharedAppSettings.exitLocationExplanationOutbox.clear(it.userAccountId, it.tenantId)
                SharedAppSettings.assignedRoutesCache.clear(it)
                SharedAppSettings.routeMapCache.clear(it)
                SharedAppSettings.manualStudentCandidatesCache.clear(it)
                SharedAppSettings.activeRunCache.clear(it)
            }
            // Tracking stops and the state becomes Idle only when neither a session nor an account
            // remains; otherwise the state is left as it was.
            if (sessionManager.currentSession() == null && sessionManager.currentAccount() == null) {
                SharedAppSettings.activeRunTrackingSession.stop()
                _state.value = AuthUiState.Idle
            }
        }
    }

    fun clearError() {
        // Only an Error state is reset; any other state is left unchanged.
        if (_state.value is AuthUiState.Error) {
            _state.value = AuthUiState.Idle
        }
    }

    fun dispose() {
        pendingRequest = null
        // After this, new launches on the cancelled scope do not run, and in-flight jobs are
        // cancelled.
        scope.cancel()
    }
}

/**
 * Maps a failure of the authorize path to the kind of error shown to the user.
 * HTTP failures are told apart by status code; timeouts and other I/O
 * failures get their own kinds.
 */
private fun Throwable.toAuthErrorKind(): AuthErrorKind = when (this) {
    is SupervisorRoleRequiredException -> AuthErrorKind.SUPERVISOR_ROLE_REQUIRED
    is ApiException -> when (statusCode) {
        // For example, 503 falls in 500..599 and maps to SERVER, while 404 matches no case and
        // maps to UNKNOWN.
        400 -> AuthErrorKind.INVALID_DATA
        401 -> AuthErrorKind.INVALID_CREDENTIALS
        403 -> AuthErrorKind.FORBIDDEN
        429 -> AuthErrorKind.RATE_LIMITED
        in 500..599 -> AuthErrorKind.SERVER
        else -> AuthErrorKind.UNKNOWN
    }
    is HttpRequestTimeoutException -> AuthErrorKind.TIMEOUT
    is IOException -> AuthErrorKind.OFFLINE
    else -> AuthErrorKind.UNKNOWN
}
