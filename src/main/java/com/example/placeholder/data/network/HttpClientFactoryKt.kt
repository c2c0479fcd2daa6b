package com.example.placeholder.data.network

import io.ktor.util.AttributeKey
import io.ktor.util.reflect.typeInfo

internal val BoundSessionIdentity: AttributeKey<SessionIdentity> =
    AttributeKey("BoundSessionIdentity", typeInfo<SessionIdentity>())

public val expectedSessionScope: AttributeKey<SessionScope> =
    AttributeKey("ExpectedSessionScope", typeInfo<SessionScope>())

/**
 * Null when there is no current session; the scope keeps only the session's user account and
 * tenant ids.
 */
public fun SessionManager.currentScope(): SessionScope? =
    currentSession()?.let { session ->
        SessionScope(
            userAccountId = session.userAccountId,
            tenantId = session.tenantId,
        )
    }
