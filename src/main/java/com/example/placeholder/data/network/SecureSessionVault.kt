/*
 * Immutable, serializable store of auth sessions keyed by profile key and account sessions keyed
 * by account id, plus the active selection and the last end reason. Every update returns a
 * modified copy, so callers must keep the returned value.
 */
package com.example.placeholder.data.network

import com.example.placeholder.data.auth.AccountSession
import com.example.placeholder.data.auth.AuthSession
import kotlinx.serialization.Serializable

@Serializable
data class SecureSessionVault(
    val activeProfileKey: String? = null,
    val sessions: Map<String, AuthSession> = emptyMap(),
    val activeAccountId: String? = null,
    val accounts: Map<String, AccountSession> = emptyMap(),
    val lastEndReason: SessionEndReason? = null,
) {
    fun activeSession(): AuthSession? = activeProfileKey?.let(sessions::get)

    /**
     * The explicit active account id wins; otherwise it falls back to the user account id of the
     * active session.
     */
    fun accountId(): String? = activeAccountId ?: activeSession()?.userAccountId

    fun activeAccount(): AccountSession? = accountId()?.let(accounts::get)

    fun withActive(session: AuthSession): SecureSessionVault = copy(
        activeProfileKey = session.profileKey(),
        sessions = sessions + (session.profileKey() to session),
        activeAccountId = session.userAccountId,
    )

    /**
     * Clears the active profile key only when it belongs to the removed session, and leaves
     * activeAccountId untouched.
     */
    fun without(session: AuthSession): SecureSessionVault = copy(
        activeProfileKey = activeProfileKey.takeUnless { it == session.profileKey() },
        sessions = sessions - session.profileKey(),
    )

    fun withoutAccount(userAccountId: String): SecureSessionVault = copy(
        activeAccountId = accountId().takeUnless { it == userAccountId },
        activeProfileKey = activeProfileKey.takeUnless { sessions[it]?.userAccountId == userAccountId },
        accounts = accounts - userAccountId,
        sessions = sessions.filterValues { it.userAccountId != userAccountId },
    )
}
