/*
 * Keeps the signed-in account and its tenant sessions in an in-memory SecureSessionVault that is
 * mirrored to a SecureSessionStore, and coordinates token refresh for them. The vault, the load
 * and pending flags, the generation counter and the cached failure are read and written under one
 * SessionStateLock. Coroutine refreshes are serialized by one mutex for the active session and
 * another for the account credential. The identity generation rises on every login, tenant switch,
 * logout or expiry. Callers hold SessionHandle or SessionIdentity snapshots stamped with that
 * generation, so late results for an older identity are discarded.
 */
package com.example.placeholder.data.network

import com.example.placeholder.data.auth.AccountSession
import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.auth.AuthTenant
import com.example.placeholder.data.auth.TokenPair
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Missing or unparseable instants count as not expired. */
internal fun String?.expired(now: Instant): Boolean {
    if (this == null) return false
    // Expiry is inclusive: an instant equal to now already counts as expired.
    return runCatching { Instant.parse(this) <= now }.getOrDefault(false)
}

/**
 * Builds an AuthSession from the account's token pair and user id, so the account credential can
 * go through the same handle and refresh paths as tenant sessions.
 */
internal fun AccountSession.credential(): AuthSession = AuthSession(
    accessToken = tokens.accessToken,
    accessTokenExpiresAtUtc = tokens.accessTokenExpiresAtUtc,
    refreshToken = tokens.refreshToken,
    refreshTokenExpiresAtUtc = tokens.refreshTokenExpiresAtUtc,
    "",
    userAccountId = userAccountId,
    permissions = tokens.permissions,
)

/**
 * The injected now is the clock behind every expiry check and behind the three-second reuse window
 * for temporary failures.
 */
class SessionManager(
    private val store: SecureSessionStore = createPlatformSecureSessionStore(),
    val diagnostics: SessionDiagnostics = SessionDiagnostics(),
    private val now: () -> Instant = { platformNow() },
) {
    // The monitor is reentrant, so locked methods such as isCurrent and finishLogout can be called
    // from inside other locked blocks.
    private val stateLock = SessionStateLock()
    // Serializes refreshes of the active session so concurrent callers share one attempt;
    // accountRefreshMutex does the same, independently, for the account credential.
    private val refreshMutex = Mutex()
    private val accountRefreshMutex = Mutex()
    // Only ever reassigned here: methods build an updated copy, then either commit it (store
    // first) or assign it and set pendingPersistence.
    private var vault: SecureSessionVault = SecureSessionVault()
    // False until a store read succeeds; it stays false after a failed read, so a later
    // restoreFromStorage or ensureLoaded reads again.
    private var loaded = false
    // Set only by rotateTokens; while true, the in-memory vault holds changes the store has not
    // accepted, and each flushPending call retries the write.
    private var pendingPersistence = false
    // Raised only by expire; cleared by login, tenant activation, token rotation, finishLogout or
    // acknowledgeExpiration.
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired
    // Bumped by every advance, including token rotations that keep the same identity.
    private val _scopeChanges = MutableStateFlow(0L)
    val scopeChanges: StateFlow<Long> = _scopeChanges
    // If no action is configured and a refresh reaches it, the result is TemporarilyUnavailable
    // rather than expiry.
    private var refreshAction: (suspend (SessionHandle) -> RefreshResult)? = null
    private var tenantRecovery: (suspend (SessionHandle) -> RefreshResult)? = null
    private var identityGeneration = 0L
    // Last temporary refresh failure, with its handle and time; advance clears it on identity
    // change, so a new identity never reuses an old failure.
    private var lastTemporary: Pair<SessionHandle, Pair<Instant, RefreshResult.TemporarilyUnavailable>>? = null
    private var lastRestore: SessionRestoreResult = SessionRestoreResult.Available(null)

    init {
        // A storage failure here does not throw; it is recorded in lastRestore and diagnostics,
        // and loaded stays false for a later retry.
        restoreFromStorage()
    }

    // The reason is stored in the vault itself, so it stays readable after logout or expiry has
    // removed the sessions.
    val lastLogoutReason: SessionEndReason?
        get() = stateLock.locked { vault.lastEndReason }

    fun currentToken(): String? = currentSession()?.accessToken

    fun currentSession(): AuthSession? = stateLock.locked { vault.activeSession() }

    fun currentAccount(): AccountSession? = stateLock.locked { vault.activeAccount() }

    // Keeps only tenants where the account has a transport_supervisor role, matched
    // case-insensitively; with no account the list is empty.
    fun savedTenants(): List<AuthTenant> = currentAccount()
        ?.tenants
        .orEmpty()
        .filter { tenant -> tenant.roles.any { it.equals("transport_supervisor", true) } }

    // The snapshot is meant to be passed back to rotateTokens, logout, expire or the refresh
    // paths, which reject it once the identity or the stored session has changed.
    fun currentHandle(): SessionHandle? = stateLock.locked {
        vault.activeSession()?.let { SessionHandle(it, identityGeneration) }
    }

    fun accountHandle(): SessionHandle? = stateLock.locked {
        vault.activeAccount()?.credential()?.let { SessionHandle(it, identityGeneration) }
    }

    // The scope holds only user and tenant ids, so isCurrent(identity) survives token rotation but
    // not a tenant switch or a re-login.
    fun currentIdentity(): SessionIdentity? = stateLock.locked {
        vault.activeSession()?.let { SessionIdentity(SessionScope(it.userAccountId, it.tenantId), identityGeneration) }
    }

    fun authenticationGeneration(): Long = stateLock.locked { identityGeneration }

    fun isAuthenticationCurrent(generation: Long): Boolean = stateLock.locked { generation == identityGeneration }

    // Bumping the generation first invalidates all outstanding handles; acceptLogin and
    // activateSavedTenant refuse the returned value if another identity change happens in the
    // meantime.
    fun beginAuthentication(): Long = stateLock.locked {
        advance(identityChanged = true)
        identityGeneration
    }

    fun isCurrent(handle: SessionHandle): Boolean = stateLock.locked {
        // Needs both the same generation and an identical stored session, so a handle taken before
        // a rotation is stale even though rotation keeps the generation.
        handle.generation == identityGeneration && credential(handle.session) == handle.session
    }

    fun isCurrent(identity: SessionIdentity): Boolean = stateLock.locked {
        identityGeneration == identity.generation && currentScope() == identity.scope
    }

    fun hasPermission(permission: String): Boolean = currentSession()?.permissions
        ?.any { it.equals(permission, ignoreCase = true) }
        ?: false

    // Pending writes are retried before the read, so an earlier failed flush shows up here as a
    // storage failure; once loaded, later calls return the cached active session.
    fun restoreFromStorage(): SessionRestoreResult = stateLock.locked {
        val result = try {
            flushPending()
            if (!loaded) {
                vault = store.readVault()
                loaded = true
            }
            SessionRestoreResult.Available(vault.activeSession())
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            diagnostics.record(SessionDiagnosticKind.STORAGE_UNAVAILABLE)
            // The original exception is not passed on; callers get a new
            // SecureSessionStorageException.
            SessionRestoreResult.TemporarilyUnavailable(SecureSessionStorageException())
        }
        lastRestore = result
        result
    }

    fun ensurePersistence() {
        stateLock.locked { flushPending() }
    }

    fun lastRestoreResult(): SessionRestoreResult = stateLock.locked { lastRestore }

    // Blank tokens make require throw before anything is written; a successful save always starts
    // a new generation.
    fun saveSession(session: AuthSession) {
        stateLock.locked {
            require(session.accessToken.isNotBlank() && session.refreshToken.isNotBlank())
            // Loading first merges the session into the stored vault instead of replacing a vault
            // that was never read, and flushes any pending write.
            ensureLoaded()
            commit(vault.withActive(session))
            advance(identityChanged = true)
            _sessionExpired.value = false
        }
    }

    // Completes a login started by beginAuthentication; a given account is added, replacing any
    // entry with the same userAccountId, and made active, then a given session becomes active.
    fun acceptLogin(generation: Long, session: AuthSession?, account: AccountSession?): Boolean = stateLock.locked {
        if (generation != identityGeneration) return@locked false
        ensureLoaded()
        var updated = vault
        if (account != null) updated = updated.copy(null, activeAccountId = account.userAccountId, accounts = updated.accounts + (account.userAccountId to account))
        if (session != null) {
            commit(updated.withActive(session))
        } else {
            commit(updated)
        }
        advance(identityChanged = true)
        _sessionExpired.value = false
        true
    }

    // Switches to a stored session of the active account without a network call; refuses on a
    // stale generation, a missing session or an expired access token (a missing or unparseable
    // expiry counts as valid).
    fun activateSavedTenant(generation: Long, tenantId: String): Boolean = stateLock.locked {
        if (generation != identityGeneration) return@locked false
        val saved = vault.sessions.values.firstOrNull {
            it.userAccountId == vault.accountId() && it.tenantId == tenantId
        } ?: return@locked false
        if (saved.accessTokenExpiresAtUtc.expired(now())) return@locked false
        commit(vault.withActive(saved))
        advance(identityChanged = true)
        _sessionExpired.value = false
        true
    }

    fun activateTenant(account: SessionHandle, session: AuthSession): Boolean = stateLock.locked {
        // Requires the account handle to still be current and to share the user id, so tenant
        // sessions fetched for a since-replaced account are dropped.
        if (!isCurrent(account) || account.session.userAccountId != session.userAccountId) return@locked false
        commit(vault.withActive(session))
        advance(identityChanged = true)
        _sessionExpired.value = false
        true
    }

    fun replaceTenant(handle: SessionHandle, tokens: TokenPair): Boolean {
        return rotateTokens(handle, tokens)
    }

    fun rotateTokens(handle: SessionHandle, tokens: TokenPair): Boolean = stateLock.locked {
        if (!isCurrent(handle)) {
            diagnostics.record(SessionDiagnosticKind.STALE_RESPONSE_IGNORED)
            return@locked false
        }
        // An empty permissions list in the new pair keeps the old permissions; this fallback
        // applies only to tenant sessions, because the account branch stores the pair as given.
        val rotated = handle.session.copy(
            accessToken = tokens.accessToken,
            accessTokenExpiresAtUtc = tokens.accessTokenExpiresAtUtc,
            refreshToken = tokens.refreshToken,
            refreshTokenExpiresAtUtc = tokens.refreshTokenExpiresAtUtc,
            permissions = tokens.permissions.ifEmpty { handle.session.permissions },
        )
        // An empty tenantId marks the account credential, so only that account's tokens are
        // replaced; otherwise the rotated session replaces its profile-key entry.
        vault = if (handle.session.tenantId.isEmpty()) {
            val account = vault.accounts.getValue(handle.session.userAccountId).copy(tokens = tokens)
            vault.copy(accounts = vault.accounts + (account.userAccountId to account))
        } else {
            vault.copy(sessions = vault.sessions + (rotated.profileKey() to rotated))
        }
        // Memory is updated before the write: if writeVault throws, the new tokens stay in use,
        // the exception propagates and the write remains pending.
        pendingPersistence = true
        // Keeping the generation lets SessionIdentity holders stay valid, while old handles fail
        // isCurrent because the stored session changed.
        advance()
        flushPending()
        _sessionExpired.value = false
        true
    }

    fun rotateTokens(tokens: TokenPair): Boolean {
        return currentHandle()?.let { rotateTokens(it, tokens) } == true
    }

    // Both usability checks return false when signed out; the default now comes from the injected
    // clock.
    fun isAccessTokenUsable(now: Instant = this.now()): Boolean = currentSession()
        ?.let { !it.accessTokenExpiresAtUtc.expired(now) }
        ?: false

    fun isRefreshTokenUsable(now: Instant = this.now()): Boolean = currentSession()
        ?.let { !it.refreshTokenExpiresAtUtc.expired(now) }
        ?: false

    fun configureRefresh(action: suspend (SessionHandle) -> RefreshResult) {
        refreshAction = action
    }

    fun configureTenantRecovery(action: suspend (SessionHandle) -> RefreshResult) {
        tenantRecovery = action
    }

    // The handle is captured before waiting on the mutex, so a caller queued behind a successful
    // refresh gets Refreshed from refreshCredential without another call; without force, an
    // unexpired token is kept.
    suspend fun refreshSingleFlight(force: Boolean = false): RefreshResult {
        val handle = currentHandle() ?: return RefreshResult.SessionChanged
        return refreshMutex.withLock {
            refreshCredential(handle, if (force) RefreshTrigger.EXPLICIT_RECOVERY else RefreshTrigger.ACCESS_EXPIRY, force)
        }
    }

    suspend fun refreshAfterUnauthorized(rejectedAccessToken: String?): RefreshResult {
        val handle = currentHandle() ?: return RefreshResult.SessionChanged
        return refreshMutex.withLock {
            if (!isAuthenticationCurrent(handle.generation)) return@withLock RefreshResult.SessionChanged
            val current = currentHandle() ?: return@withLock RefreshResult.SessionChanged
            // A different active token means another caller already refreshed after the 401; a
            // null or blank rejected token always forces a refresh.
            if (
                !rejectedAccessToken.isNullOrBlank() &&
                current.session.accessToken != rejectedAccessToken
            ) {
                RefreshResult.Refreshed
            } else {
                refreshCredential(handle, RefreshTrigger.API_UNAUTHORIZED, force = true)
            }
        }
    }

    suspend fun refreshAccount(rejectedAccessToken: String? = null): RefreshResult {
        val handle = accountHandle() ?: return RefreshResult.SessionChanged
        return accountRefreshMutex.withLock {
            if (!isAuthenticationCurrent(handle.generation)) return@withLock RefreshResult.SessionChanged
            val current = accountHandle() ?: return@withLock RefreshResult.SessionChanged
            if (rejectedAccessToken != null && current.session.accessToken != rejectedAccessToken) {
                RefreshResult.Refreshed
            } else {
                // Without a rejected token the refresh is not forced, so an unexpired account
                // access token returns Refreshed at once.
                refreshCredential(handle, RefreshTrigger.TENANT_RECOVERY, force = rejectedAccessToken != null)
            }
        }
    }

    // Callers hold the matching mutex. Returns SessionChanged when the generation moved, and
    // Refreshed when the stored session already differs from the requested one.
    private suspend fun refreshCredential(requested: SessionHandle, trigger: RefreshTrigger, force: Boolean): RefreshResult {
        if (!isAuthenticationCurrent(requested.generation)) return RefreshResult.SessionChanged
        // An empty tenantId marks the account credential, checked against accountHandle; other
        // sessions are checked against the active one.
        val handle = (if (requested.session.tenantId.isEmpty()) accountHandle() else currentHandle())
            ?: return RefreshResult.SessionChanged
        if (handle.session != requested.session) return RefreshResult.Refreshed
        try {
            // Unsaved rotated tokens are written before new ones are requested; a failed flush is
            // reported as a temporary failure.
            stateLock.locked { flushPending() }
        } catch (error: Exception) {
            return temporary(SecureSessionStorageException(), trigger)
        }
        if (!force && !handle.session.accessTokenExpiresAtUtc.expired(now())) return RefreshResult.Refreshed
        // A temporary failure for the same credential is reused for a few seconds.
        val duplicated = stateLock.locked { lastTemporary }
        // Example: a failure recorded at time t is returned again for calls at t+2s; at t+3s the
        // window has closed and a new attempt runs.
        if (duplicated != null && (duplicated.first == handle || (duplicated.first.generation == handle.generation && duplicated.first.session == handle.session)) &&
            now() < duplicated.second.first.plus(3.toDuration(DurationUnit.SECONDS))
        ) {
            return duplicated.second.second
        }
        diagnostics.record(SessionDiagnosticKind.REFRESH_STARTED, trigger)
        return try {
            // Tenant recovery replaces the normal refresh only for ACCESS_EXPIRY on a tenant
            // session, with an account signed in and a recovery action configured.
            val usesTenantRecovery = trigger == RefreshTrigger.ACCESS_EXPIRY &&
                handle.session.tenantId.isNotEmpty() &&
                currentAccount() != null &&
                tenantRecovery != null
            val primaryAction = when {
                usesTenantRecovery -> tenantRecovery!!.invoke(handle)
                // An expired refresh token is final without any network call.
                handle.session.refreshTokenExpiresAtUtc.expired(now()) ->
                    RefreshResult.DefinitivelyExpired(SessionEndReason.REFRESH_TOKEN_EXPIRED)
                else -> refreshAction?.invoke(handle)
                    ?: RefreshResult.TemporarilyUnavailable(IllegalStateException("Refresh is not configured"))
            }
            // The action can suspend for a long time; any login, logout or tenant switch in the
            // meantime discards its outcome.
            if (!isAuthenticationCurrent(handle.generation)) return RefreshResult.SessionChanged
            // A definitive failure of a tenant refresh gets one retry through tenant recovery
            // before the session is expired; with no recovery action configured, the original
            // result stands.
            val recovered = if (!usesTenantRecovery && primaryAction is RefreshResult.DefinitivelyExpired &&
                handle.session.tenantId.isNotEmpty() &&
                currentAccount() != null &&
                isCurrent(handle)
            ) tenantRecovery?.invoke(handle) ?: primaryAction else primaryAction
            if (!isAuthenticationCurrent(handle.generation)) return RefreshResult.SessionChanged
            when (recovered) {
                RefreshResult.Refreshed -> diagnostics.record(SessionDiagnosticKind.REFRESH_SUCCEEDED, trigger)
                is RefreshResult.DefinitivelyExpired -> {
                    // If the session was rotated elsewhere, the expiry no longer concerns the
                    // active session.
                    if (!isCurrent(handle)) return RefreshResult.SessionChanged
                    diagnostics.record(SessionDiagnosticKind.PERMANENT_FAILURE, trigger, recovered.reason)
                    expire(handle, recovered.reason)
                }
                is RefreshResult.TemporarilyUnavailable -> {
                    // Cached so that repeated attempts for the same credential within three
                    // seconds get this result instead of retrying.
                    stateLock.locked { lastTemporary = handle to (now() to recovered) }
                    diagnostics.record(
                        SessionDiagnosticKind.TEMPORARY_FAILURE,
                        trigger,
                        httpStatus = (recovered.cause as? ApiException)?.statusCode,
                    )
                }
                RefreshResult.SessionChanged -> Unit
            }
            recovered
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            temporary(error, trigger)
        }
    }

    // Does not set lastTemporary, so these failures are not reused by the three-second window.
    private fun temporary(error: Throwable, trigger: RefreshTrigger): RefreshResult.TemporarilyUnavailable {
        diagnostics.record(
            SessionDiagnosticKind.TEMPORARY_FAILURE,
            trigger,
            httpStatus = (error as? ApiException)?.statusCode,
        )
        return RefreshResult.TemporarilyUnavailable(error)
    }

    // Bumps the generation so in-flight refreshes and logins are discarded, and returns it with
    // the active account's tenant sessions plus its account credential, for finishLogout to
    // follow.
    fun beginLogout(): Pair<Long, List<AuthSession>> {
        return stateLock.locked {
            ensureLoaded()
            advance(identityChanged = true)
            identityGeneration to (
                vault.sessions.values.filter { it.userAccountId == vault.accountId() } +
                    listOfNotNull(vault.activeAccount()?.credential())
                )
        }
    }

    fun finishLogout(generation: Long, userAccountId: String) = stateLock.locked {
        // Any identity change since beginLogout wins, and the newer state is left untouched.
        if (identityGeneration != generation) return@locked
        commit(vault.withoutAccount(userAccountId).copy(lastEndReason = SessionEndReason.USER_LOGOUT))
        advance(identityChanged = true)
        _sessionExpired.value = false
        diagnostics.record(SessionDiagnosticKind.SESSION_REMOVED, reason = SessionEndReason.USER_LOGOUT)
    }

    // A stale or missing handle is ignored; calling finishLogout inside locked relies on the
    // reentrant monitor.
    fun logout(handle: SessionHandle? = currentHandle()) = stateLock.locked {
        if (handle == null || !isCurrent(handle)) return@locked
        finishLogout(identityGeneration, handle.session.userAccountId)
    }

    // USER_LOGOUT is rejected because finishLogout owns that reason; an account credential removes
    // the whole account, a tenant session only itself.
    fun expire(handle: SessionHandle, reason: SessionEndReason) = stateLock.locked {
        require(reason != SessionEndReason.USER_LOGOUT)
        if (!isCurrent(handle)) return@locked
        commit(
            if (handle.session.tenantId.isEmpty()) {
                vault.withoutAccount(handle.session.userAccountId)
            } else {
                vault.without(handle.session)
            }.copy(lastEndReason = reason),
        )
        advance(identityChanged = true)
        _sessionExpired.value = true
        diagnostics.record(SessionDiagnosticKind.SESSION_REMOVED, reason = reason)
    }

    fun acknowledgeExpiration() {
        _sessionExpired.value = false
    }

    // Returns null once the account or profile entry is gone, which makes isCurrent false.
    private fun credential(session: AuthSession): AuthSession? = when {
        session.tenantId.isEmpty() -> vault.accounts[session.userAccountId]?.credential()
        else -> vault.sessions[session.profileKey()]
    }

    // Unlike restoreFromStorage, store errors propagate to the caller, and a pending write is
    // flushed before the caller commits.
    private fun ensureLoaded() {
        if (!loaded) {
            vault = store.readVault()
            loaded = true
        }
        flushPending()
    }

    private fun flushPending() {
        if (pendingPersistence) {
            store.writeVault(vault)
            pendingPersistence = false
        }
    }

    private fun commit(updated: SecureSessionVault) {
        // The store is written first, so if writeVault throws, the in-memory vault stays
        // unchanged.
        store.writeVault(updated)
        vault = updated
        loaded = true
    }

    // Example: a rotation leaves the generation at 5 and moves scopeChanges from 12 to 13; a login
    // moves the generation from 5 to 6 and clears lastTemporary.
    private fun advance(identityChanged: Boolean = false) {
        if (identityChanged) {
            identityGeneration += 1L
            lastTemporary = null
        }
        _scopeChanges.value = _scopeChanges.value + 1L
    }
}
