/*
 * Builds reading, writing, removing and clearing sessions on the two primitives readVault and
 * writeVault. Each change rewrites the whole vault.
 */
package com.example.placeholder.data.network

import com.example.placeholder.data.auth.AuthSession

public interface SecureSessionStore {
    public fun read(): AuthSession? = readVault().activeSession()

    /**
     * Catches any Exception from read, including one propagated from readVault, and wraps it
     * instead of throwing.
     */
    public fun readResult(): SecureSessionReadResult =
        try {
            SecureSessionReadResult.Available(read())
        } catch (exception: Exception) {
            SecureSessionReadResult.TemporarilyUnavailable(exception)
        }

    public fun write(session: AuthSession) {
        writeVault(readVault().withActive(session))
    }

    public fun remove(session: AuthSession) {
        writeVault(readVault().without(session))
    }

    public fun clear() {
        writeVault(SecureSessionVault())
    }

    /** Reads the stored vault; exceptions must propagate. */
    public fun readVault(): SecureSessionVault
    public fun writeVault(vault: SecureSessionVault)
}

/**
 * Joins the two ids with "::", so account a with tenant b gives "a::b".
 */
public fun AuthSession.profileKey(): String = "$userAccountId::$tenantId"
