package com.example.placeholder.utils

/** Resolves each variant to a display string for [language]. */
fun UiText.localized(language: AppLanguage): String = when (this) {
    is UiText.Key -> Strings.get(key, language)
    is UiText.Raw -> value
    is UiText.ServerKey -> knownServerMessageKey(serverMsg)?.let { Strings.get(it, language) }
        ?: Strings.get(fallbackKey, language)
}

/** Null-safe resolution. */
fun UiText?.localizedOrNull(language: AppLanguage): String? = this?.localized(language)

/** Maps a thrown failure to the given fallback error key. */
fun Throwable.toUiText(fallbackKey: String): UiText = UiText.Key(fallbackKey)

/**
 * Maps server messages that echo one of our own stable codes to that code;
 * returns null for anything else.
 */
private fun knownServerMessageKey(message: String): String? = when (message.lowercase()) {
    ErrorKeys.SESSION_EXPIRED, "invalid_session" -> ErrorKeys.SESSION_EXPIRED
    else -> null
}
