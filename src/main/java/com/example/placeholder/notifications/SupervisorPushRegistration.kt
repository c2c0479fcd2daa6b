/*
 * Keeps a backend push device record for the signed-in session. initialize must run first: it
 * stores the application context, installs sync and deactivate into PushRegistrationHooks and
 * starts a sync. A sync asks Firebase to register, the registration arrives through onRegistered,
 * and the backend id it returns is saved in private preferences for deactivate to use later.
 */
package com.example.placeholder.notifications

import android.content.Context
import android.content.SharedPreferences
import com.example.placeholder.data.models.RegisterPushDeviceRequest
import com.example.placeholder.settings.SharedAppSettings
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Registers the push registration with the backend while a session token is present. */
object SupervisorPushRegistration {
    private const val PreferencesName = "amanak_supervisor_push"
    private const val InstallationIdKey = "installation_id"
    private const val RegistrationIdKey = "backend_registration_id"
    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later registrations
     * still run on the IO pool.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
        PushRegistrationHooks.install(::sync, ::deactivate)
        sync()
    }

    fun sync() {
        appContext ?: return
        if (SharedAppSettings.sessionManager.currentToken().isNullOrBlank()) return
        // Without Firebase (no Play services, no component) sign-in goes on unregistered.
        runCatching { FirebaseMessaging.getInstance().register() }
    }

    fun onRegistered(registration: String) {
        appContext ?: return
        if (registration.isBlank() || SharedAppSettings.sessionManager.currentToken().isNullOrBlank()) return
        // Any failure, including a null data field, is swallowed by runCatching, so no id is saved
        // and only a later registration can store one.
        scope.launch {
            runCatching {
                SharedAppSettings.pushDevicesApi.register(
                    RegisterPushDeviceRequest(installationId(), registration, "Android")
                ).data ?: error("Missing push registration response")
            }.onSuccess { registration ->
                preferences().edit().putString(RegistrationIdKey, registration.id).apply()
            }
        }
    }

    suspend fun deactivate(): Boolean {
        appContext ?: return true
        // With no saved backend id there is nothing to deactivate remotely, so only the Firebase
        // registration is dropped and true is returned.
        val id = preferences().getString(RegistrationIdKey, null) ?: run {
            preferences().edit().remove(RegistrationIdKey).apply()
            FirebaseMessaging.getInstance().unregister()
            return true
        }
        // Returning false keeps the saved id and the Firebase registration, so a later call can
        // retry the backend deactivation.
        if (runCatching { SharedAppSettings.pushDevicesApi.deactivate(id) }.isFailure) {
            return false
        }
        preferences().edit().remove(RegistrationIdKey).apply()
        FirebaseMessaging.getInstance().unregister()
        return true
    }

    private fun installationId(): String {
        val preferences = preferences()
        // The id is generated once and then reused, so every registration request sends the same
        // installation id.
        return preferences.getString(InstallationIdKey, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(InstallationIdKey, it).apply()
        }
    }
    private fun preferences(): SharedPreferences = appContext!!.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
}
