/*
 * Keeps the session vault as one encoded string in encrypted shared preferences, under a single
 * key; the preferences open lazily on the first read or write, so AndroidSecureStorage must be
 * initialized before then.
 */
package com.example.placeholder.data.network

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

private const val FILE_NAME = "amanakway_secure_session"

private const val SESSION_KEY = "session"

/**
 * Each call builds a new AndroidSecureSessionStore instance.
 */
public fun createPlatformSecureSessionStore(): SecureSessionStore =
    AndroidSecureSessionStore()

internal class AndroidSecureSessionStore : SecureSessionStore {
    private val preferences by lazy {
        val context = AndroidSecureStorage.requireContext()
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun readVault(): SecureSessionVault = SessionVaultCodec.decode(preferences.getString(SESSION_KEY, null))

    override fun writeVault(vault: SecureSessionVault) {
        // commit writes synchronously and returns false on failure, which is raised as
        // SecureSessionStorageException rather than losing the session silently.
        if (!preferences.edit().putString(SESSION_KEY, SessionVaultCodec.encode(vault)).commit()) {
            throw SecureSessionStorageException()
        }
    }
}
