package com.example.placeholder

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.placeholder.data.network.AndroidSecureStorage
import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.settings.ThemeMode
import com.russhwolf.settings.SettingsInitializer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric runs this in place of SupervisorApplication (it looks for "Test" + the name), once per
 * test. It stands in for what a device has: the library's androidx.startup provider, which gives
 * Settings() its context before Application.onCreate (Robolectric installs no providers), the
 * AndroidKeyStore behind the secure session store, and a network with internet access. Robolectric
 * also keeps SharedAppSettings (a process singleton) from one test to the next, so each test starts
 * as a fresh install: no saved account, system language and theme.
 */
class TestSupervisorApplication : SupervisorApplication() {
    override fun onCreate() {
        SettingsInitializer().create(this)
        FakeAndroidKeyStore.install()
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        AndroidSecureStorage.initialize(this)
        with(SharedAppSettings) {
            val (generation, _) = sessionManager.beginLogout()
            sessionManager.currentAccount()?.let { sessionManager.finishLogout(generation, it.userAccountId) }
            languageManager.setLanguage(null)
            settingsStore.setTheme(ThemeMode.SYSTEM)
            preferences.emergencyRecords = null
        }
        super.onCreate()
    }
}
