/*
 * Holds the theme as a StateFlow, read once from PrefManager at construction. setTheme writes the
 * name to storage before publishing it.
 */
package com.example.placeholder.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppSettingsStore(private val preferences: PrefManager = PrefManager()) {
    private val _theme = MutableStateFlow(preferences.themeName.toThemeMode())
    val theme: StateFlow<ThemeMode> = _theme

    fun setTheme(mode: ThemeMode) {
        preferences.themeName = mode.name
        _theme.value = mode
    }

    /**
     * A null or unknown stored name falls back to SYSTEM.
     */
    private fun String?.toThemeMode(): ThemeMode =
        ThemeMode.entries.firstOrNull { it.name == this } ?: ThemeMode.SYSTEM
}
