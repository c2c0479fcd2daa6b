package com.example.placeholder.data.network

import com.example.placeholder.data.auth.AuthSession

/**
 * Non-persistent secure-session store that keeps the vault in memory only.
 */
public class InMemorySecureSessionStore : SecureSessionStore {
    /**
     * Starts as an empty vault; contents last only as long as this instance.
     */
    private var vault = SecureSessionVault()

    override fun readVault(): SecureSessionVault = vault

    override fun writeVault(vault: SecureSessionVault) {
        this.vault = vault
    }
}
