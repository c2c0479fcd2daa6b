package com.example.placeholder

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.placeholder.data.network.AndroidSecureStorage
import com.example.placeholder.settings.PrefManager
import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.settings.ThemeMode
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric runs this in place of SupervisorApplication (it looks for "Test" + the name), once per
 * test. It stands in for what a device has and Robolectric lacks: the content providers of the
 * merged manifest, installed before onCreate (Robolectric's AndroidTestEnvironment can do it but
 * leaves it off), androidx.startup's among them, whose initializers give Settings() its context;
 * the AndroidKeyStore behind the secure session store; and a network with internet access.
 * Robolectric also keeps SharedAppSettings (a process singleton) from one test to the next, so each
 * test starts as a fresh install: no saved account or saved values, system language and theme.
 */
class TestSupervisorApplication : SupervisorApplication() {
    override fun onCreate() {
        val flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_PROVIDERS.toLong())
        packageManager.getPackageInfo(packageName, flags).providers.orEmpty().forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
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
            // Every saved value (outboxes, caches, tracking) is a nullable String property.
            PrefManager::class.java.methods.filter { it.name.startsWith("set") }.forEach { it.invoke(preferences, null) }
        }
        super.onCreate()
    }
}
