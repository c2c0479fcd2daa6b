/*
 * Handles sign-in, tenant selection, token refresh, tenant-session recovery and logout against
 * AuthApi, and stores each resulting session in SessionManager. The init block registers refresh
 * and recoverTenant with SessionManager, so refresh and tenant recovery can be started from there
 * as well as from callers. Each flow reads an authentication generation and checks it again after
 * network calls, throwing SessionExpiredException once a logout or newer login has moved it on.
 * Tenant sessions are accepted only when the transport supervisor role is found in the
 * access-token claims or, if those are empty, in the tenant's listed roles.
 */
package com.example.placeholder.data.auth

import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.RefreshResult
import com.example.placeholder.data.network.SessionEndReason
import com.example.placeholder.data.network.SessionExpiredException
import com.example.placeholder.data.network.SessionHandle
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.permanentRefreshReason
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class AuthRepository(
    private val api: AuthApi,
    private val sessionManager: SessionManager
) {
    /**
     * Serializes selectTenant so two concurrent selections cannot both create and activate tenant
     * sessions.
     */
    private val tenantSelectionMutex = Mutex()

    init {
        // Bound references capture this instance, so the callbacks use this repository's api and
        // session manager.
        sessionManager.configureRefresh(::refresh)
        sessionManager.configureTenantRecovery(::recoverTenant)
    }

    suspend fun login(request: LoginRequest): AuthResult {
        // The generation returned here is compared against the current one after the network call
        // and again inside acceptLogin.
        val generation = sessionManager.beginAuthentication()
        val data = try {
            api.login(request).data ?: throw AuthProtocolException("Missing login data")
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // If the attempt was superseded while the call was in flight, the caller sees
            // SessionExpiredException instead of the original network error.
            if (!sessionManager.isAuthenticationCurrent(generation)) {
                throw SessionExpiredException()
            }
            throw error
        }
        if (!sessionManager.isAuthenticationCurrent(generation)) {
            throw SessionExpiredException()
        }

        // Case-insensitive match, e.g. roles ["Transport_Supervisor"] qualify and ["driver"] does
        // not.
        val eligibleTenants = data.tenants.filter { tenant ->
            tenant.roles.any { role -> role.equals(TRANSPORT_SUPERVISOR_ROLE, ignoreCase = true) }
        }
        // A selection response must carry no tenant tokens and at least one eligible tenant. Only
        // account tokens, if present, are saved, with a null tenant session.
        if (data.requiresTenantSelection) {
            if (data.tokens != null) {
                throw AuthProtocolException("Tenant-selection response contains school tokens")
            }
            if (eligibleTenants.isEmpty()) {
                throw SupervisorRoleRequiredException()
            }
            val accountTokens = data.accountSessionTokens?.also(::requirePair)
            // With no account tokens nothing is stored, but the eligible tenants are still
            // returned.
            if (accountTokens != null && !sessionManager.acceptLogin(
                    generation = generation,
                    session = null,
                    account = AccountSession(
                        data.userAccountId,
                        accountTokens,
                        eligibleTenants
                    )
                )
            ) throw SessionExpiredException()
            return AuthResult.TenantSelectionRequired(eligibleTenants)
        }

        // The tenant is the requested id, otherwise the only returned tenant. Two or more tenants
        // and no requested id is a protocol error. The search uses all returned tenants, and
        // validateSupervisor enforces the role afterwards.
        val selectedTenantId = request.tenantId
            ?: data.tenants.singleOrNull()?.tenantId
            ?: throw AuthProtocolException("Missing selected tenant")
        val selected = data.tenants.firstOrNull { tenant ->
            tenant.tenantId == selectedTenantId
        } ?: throw AuthProtocolException("Selected tenant was not returned")
        val tokens = data.tokens ?: throw AuthProtocolException("Missing tokens")
        validateSupervisor(tokens, selected)
        val accountTokens = data.accountSessionTokens?.also(::requirePair)
        val accountSession = accountTokens?.let {
            AccountSession(data.userAccountId, it, eligibleTenants)
        }
        // A false result from acceptLogin is reported as an expired session.
        if (!sessionManager.acceptLogin(
                generation,
                tokens.toSession(selected, data.userAccountId),
                accountSession
            )
        ) throw SessionExpiredException()
        return AuthResult.Authenticated
    }

    suspend fun selectTenant(tenantId: String): AuthResult {
        tenantSelectionMutex.withLock {
            // Read before any network work, so activateTenant below is checked against the
            // generation in effect when selection began.
            val generation = sessionManager.authenticationGeneration()
            val account = sessionManager.currentAccount() ?: throw SessionExpiredException()
            val selected = sessionManager.savedTenants().firstOrNull { tenant ->
                tenant.tenantId == tenantId
            } ?: throw SupervisorRoleRequiredException()

            // A saved session for this tenant is reused without a network call.
            if (sessionManager.activateSavedTenant(generation, tenantId)) {
                return AuthResult.Authenticated
            }

            // accountAuthorized refreshes the account token first and retries once after a 401.
            val tokens = accountAuthorized { accessToken ->
                api.createTenantSession(accessToken, tenantId).data
                    ?: throw AuthProtocolException("Missing school session")
            }
            validateSupervisor(tokens, selected)
            val currentHandle = sessionManager.accountHandle() ?: throw SessionExpiredException()
            // Activation is refused if the account handle now belongs to another user or
            // activateTenant rejects the captured generation.
            if (currentHandle.session.userAccountId != account.userAccountId ||
                !sessionManager.activateTenant(
                    SessionHandle(currentHandle.session, generation),
                    tokens.toSession(selected, account.userAccountId)
                )
            ) throw SessionExpiredException()
            return AuthResult.Authenticated
        }
    }

    /**
     * Skips the network entirely when the handle is no longer current.
     */
    suspend fun refresh(handle: SessionHandle): RefreshResult {
        if (!sessionManager.isCurrent(handle)) return RefreshResult.SessionChanged
        return try {
            val tokens = api.refresh(RefreshRequest(handle.session.refreshToken))
                .data ?: throw AuthProtocolException("Missing refresh data")
            requirePair(tokens)
            // A false result from rotateTokens is reported as SessionChanged, and the new tokens
            // are not used.
            if (sessionManager.rotateTokens(handle, tokens)) RefreshResult.Refreshed
            else RefreshResult.SessionChanged
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            // ApiExceptions with a permanent reason end the session. Every other failure is
            // reported as temporary.
            error.permanentRefreshReason()
                ?.let { RefreshResult.DefinitivelyExpired(it) }
                ?: RefreshResult.TemporarilyUnavailable(error)
        } catch (error: Exception) {
            RefreshResult.TemporarilyUnavailable(error)
        }
    }

    /**
     * Delegates to SessionManager instead of calling the handle overload directly.
     */
    suspend fun refresh(): RefreshResult = sessionManager.refreshSingleFlight(true)

    /**
     * Rebuilds the handle's tenant session from the account tokens. A tenant missing from the
     * saved list or lacking the supervisor role ends the session as SESSION_REVOKED.
     */
    private suspend fun recoverTenant(handle: SessionHandle): RefreshResult {
        return try {
            val tokens = accountAuthorized { accessToken ->
                api.createTenantSession(accessToken, handle.session.tenantId).data
                    ?: throw AuthProtocolException("Missing school session")
            }
            val selected = sessionManager.savedTenants().firstOrNull { tenant ->
                tenant.tenantId == handle.session.tenantId
            } ?: throw SupervisorRoleRequiredException()
            validateSupervisor(tokens, selected)
            if (sessionManager.replaceTenant(handle, tokens)) RefreshResult.Refreshed
            else RefreshResult.SessionChanged
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            // Only a 403 with this exact error code counts as revocation; other API errors are
            // temporary.
            if (
                error.statusCode == 403 &&
                error.errorCode == "Authentication.TenantAccessDenied"
            ) RefreshResult.DefinitivelyExpired(SessionEndReason.SESSION_REVOKED)
            else RefreshResult.TemporarilyUnavailable(error)
        } catch (ignored: SupervisorRoleRequiredException) {
            RefreshResult.DefinitivelyExpired(SessionEndReason.SESSION_REVOKED)
        } catch (error: Exception) {
            RefreshResult.TemporarilyUnavailable(error)
        }
    }

    // Runs the block with the account access token, refreshing and retrying once on a 401.
    private suspend fun <T> accountAuthorized(
        block: suspend (String) -> T
    ): T {
        // The generation is checked after each refresh and after the block, so a result from a
        // superseded session is thrown away.
        val generation = sessionManager.authenticationGeneration()
        // A refresh always runs before the first attempt. Results other than Refreshed throw, and
        // TemporarilyUnavailable rethrows its own cause.
        sessionManager.refreshAccount().requireCurrentRefresh(generation)
        val firstHandle = sessionManager.accountHandle() ?: throw SessionExpiredException()
        return try {
            block(firstHandle.session.accessToken)
        } catch (error: ApiException) {
            generation.requireCurrent()
            if (error.statusCode != 401) throw error
            // The second refresh receives the access token that was rejected. A failure on the
            // retried block propagates, so there is only one retry.
            sessionManager.refreshAccount(firstHandle.session.accessToken)
                .requireCurrentRefresh(generation)
            val refreshed = sessionManager.accountHandle() ?: throw SessionExpiredException()
            block(refreshed.session.accessToken)
        }.also { generation.requireCurrent() }
    }

    /**
     * Extension on a generation value taken from SessionManager.
     */
    private fun Long.requireCurrent() {
        if (!sessionManager.isAuthenticationCurrent(this)) throw SessionExpiredException()
    }

    /**
     * Refreshed passes, TemporarilyUnavailable rethrows its cause, and any other result throws
     * SessionExpiredException. The generation check follows.
     */
    private fun RefreshResult.requireCurrentRefresh(generation: Long) {
        when (this) {
            RefreshResult.Refreshed -> Unit
            is RefreshResult.TemporarilyUnavailable -> throw cause
            else -> throw SessionExpiredException()
        }
        generation.requireCurrent()
    }

    /**
     * The default handle is read at call time. A caller holding a stale handle returns without
     * ending the newer session.
     */
    suspend fun logout(handle: SessionHandle? = sessionManager.currentHandle()) {
        if (handle != null && !sessionManager.isCurrent(handle)) return
        val (generation, snapshots) = sessionManager.beginLogout()
        val userAccountId = snapshots.firstOrNull()?.userAccountId ?: return
        try {
            // Server revocation is capped at 5 seconds in total. On timeout withTimeoutOrNull
            // yields null instead of throwing. distinct stops a shared refresh token from being
            // sent twice.
            withTimeoutOrNull(5_000) {
                snapshots.map { it.refreshToken }.distinct().forEach { refreshToken ->
                    try {
                        api.logout(LogoutRequest(refreshToken))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (ignored: Exception) {
                        // Server-side revocation is best effort; local logout proceeds regardless.
                    }
                }
            }
        } finally {
            // Runs on success, timeout or cancellation, so local logout completes after
            // beginLogout.
            sessionManager.finishLogout(generation, userAccountId)
        }
    }

    private fun validateSupervisor(tokens: TokenPair, tenant: AuthTenant) {
        requirePair(tokens)
        // Token claims take precedence. For example, a token whose claims list only "driver" fails
        // even if the tenant lists the supervisor role.
        val effectiveRoles = JwtClaims.roles(tokens.accessToken).ifEmpty {
            tenant.roles.toSet()
        }
        if (effectiveRoles.none { it.equals(TRANSPORT_SUPERVISOR_ROLE, ignoreCase = true) }) {
            throw SupervisorRoleRequiredException()
        }
    }

    /**
     * Tenant permissions are used only when the token pair carries none.
     */
    private fun TokenPair.toSession(
        tenant: AuthTenant,
        userAccountId: String
    ) = AuthSession(
        accessToken = accessToken,
        accessTokenExpiresAtUtc = accessTokenExpiresAtUtc,
        refreshToken = refreshToken,
        refreshTokenExpiresAtUtc = refreshTokenExpiresAtUtc,
        tenantId = tenant.tenantId,
        userAccountId = userAccountId,
        permissions = permissions.ifEmpty { tenant.permissions }
    )

    /**
     * A blank access or refresh token is treated as a protocol error.
     */
    private fun requirePair(tokens: TokenPair) {
        if (tokens.accessToken.isBlank() || tokens.refreshToken.isBlank()) {
            throw AuthProtocolException("Incomplete token pair")
        }
    }

    companion object {
        const val TRANSPORT_SUPERVISOR_ROLE = "transport_supervisor"
    }
}
