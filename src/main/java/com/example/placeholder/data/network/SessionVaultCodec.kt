/*
 * Decodes stored JSON into a SecureSessionVault, wrapping a lone AuthSession object into a new
 * vault, and encodes vaults with defaults included.
 */
package com.example.placeholder.data.network

import com.example.placeholder.data.auth.AuthSession

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** Accepts both single-session snapshots and multi-account vaults. */
internal object SessionVaultCodec {
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    fun decode(raw: String?): SecureSessionVault {
        if (raw == null) return SecureSessionVault()
        val vault = try {
            val container = json.parseToJsonElement(raw).jsonObject
            // An empty object, or one with a sessions or accounts key, is read as a vault; any
            // other object is read as one active AuthSession.
            if (container.isEmpty() || container.containsKey("sessions") || container.containsKey("accounts")) {
                json.decodeFromString(SecureSessionVault.serializer(), raw)
            } else {
                SecureSessionVault().withActive(json.decodeFromString(AuthSession.serializer(), raw))
            }
        } catch (e: Exception) {
            throw SecureSessionStorageException()
        }
        // A vault that names an active profile key but has no matching session is rejected as a
        // storage failure.
        if (vault.activeProfileKey != null && vault.activeSession() == null) throw SecureSessionStorageException()
        return vault
    }

    fun encode(vault: SecureSessionVault): String =
        Json { encodeDefaults = true }.encodeToString(SecureSessionVault.serializer(), vault)
}
