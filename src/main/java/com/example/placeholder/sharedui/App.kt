/*
 * Root composable that passes the current language, language manager, settings store and any
 * pending deep link straight to AppNavigation, adding no state or logic of its own.
 */
package com.example.placeholder.sharedui

import androidx.compose.runtime.Composable
import com.example.placeholder.navigation.AppNavigation
import com.example.placeholder.settings.AppSettingsStore
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.LanguageManager

/**
 * App root UI.
 */
@Composable
fun App(
    language: AppLanguage,
    languageManager: LanguageManager,
    settingsStore: AppSettingsStore,
    pendingDeepLink: String?,
    onDeepLinkConsumed: () -> Unit
) {
    // App never clears or stores pendingDeepLink itself; the link and onDeepLinkConsumed go down
    // together so the navigation layer can report it handled.
    AppNavigation(
        currentLanguage = language,
        languageManager = languageManager,
        settingsStore = settingsStore,
        pendingDeepLink = pendingDeepLink,
        onDeepLinkConsumed = onDeepLinkConsumed
    )
}
