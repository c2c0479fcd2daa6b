package com.example.placeholder.utils

import com.example.placeholder.settings.PrefManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the user's language override, persisted via [PrefManager]. `null`
 * means "follow the OS default".
 */
class LanguageManager(
    private val preferences: PrefManager = PrefManager(),
) {
    /**
     * Read once at construction; an unrecognised stored tag becomes null, meaning follow the OS
     * language.
     */
    private val _languageOverride = MutableStateFlow(AppLanguage.fromTag(preferences.languageTag))
    val languageOverride: StateFlow<AppLanguage?> = _languageOverride

    /**
     * Effective language — the override when set, otherwise the device's
     * primary language mapped to one of our supported languages. Falls
     * back to ENGLISH if the device language isn't one we ship.
     */
    val currentLanguage: AppLanguage
        get() = _languageOverride.value
            ?: AppLanguage.fromTag(systemLanguageTag())
            ?: AppLanguage.ENGLISH

    /**
     * Persist and apply. Pass `null` to clear the override (revert to OS
     * default).
     */
    fun setLanguage(language: AppLanguage?) {
        // Stores only the prefix, e.g. "ar"; null clears it, so the next construction follows the
        // OS again.
        preferences.languageTag = language?.tag
        _languageOverride.value = language
    }
}
