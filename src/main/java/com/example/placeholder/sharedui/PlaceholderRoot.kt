/*
 * Builds the app's root composition. It collects the language override and the theme from the
 * shared settings as lifecycle-aware state, applies the theme, and sets the layout direction from
 * the chosen language. It then wraps App in NetworkAwareApp, passing the pending deep link and its
 * consumed callback straight through.
 */
package com.example.placeholder.sharedui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.ui.theme.PlaceholderTheme

@Composable
fun PlaceholderRoot(
  pendingDeepLink: String?,
  onDeepLinkConsumed: () -> Unit,
) {
  val languageManager = SharedAppSettings.languageManager
  val settingsStore = SharedAppSettings.settingsStore
  val languageOverride by languageManager.languageOverride.collectAsStateWithLifecycle()
  val theme by settingsStore.theme.collectAsStateWithLifecycle()
  // A null override means no override is set, so the language manager's current language is used
  // instead.
  val language = languageOverride ?: languageManager.currentLanguage

  PlaceholderTheme(mode = theme) {
    // Every composable below this provider mirrors its layout when the chosen language is
    // right-to-left.
    CompositionLocalProvider(
      LocalLayoutDirection provides if (language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
      NetworkAwareApp(language = language) {
        App(
          language = language,
          languageManager = languageManager,
          settingsStore = settingsStore,
          pendingDeepLink = pendingDeepLink,
          onDeepLinkConsumed = onDeepLinkConsumed,
        )
      }
    }
  }
}
