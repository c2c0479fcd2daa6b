package com.example.placeholder.data.network

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal class AndroidSecureSessionStore : SecureSessionStore {
    private val preferences by lazy {
        val context = AndroidSecureStorage.requireContext()
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context,
            "amanakway_secure_session",
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun readVault(): SecureSessionVault = SessionVaultCodec.decode(preferences.getString("session", null))

    override fun writeVault(vault: SecureSessionVault) {
        if (!preferences.edit().putString("session", SessionVaultCodec.encode(vault)).commit()) {
            throw SecureSessionStorageException()
        }
    }
}
