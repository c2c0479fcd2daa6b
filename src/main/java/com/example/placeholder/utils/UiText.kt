package com.example.placeholder.utils

/**
 * A user-facing string whose resolution is deferred until it is localized
 * against an [AppLanguage].
 */
sealed class UiText {
    /** A stable key defined in [Strings]. */
    data class Key(val key: String) : UiText()

    /** Text with no translation needed. */
    data class Raw(val value: String) : UiText()

    /**
     * A raw backend message that may be one of our own stable codes. If
     * [serverMsg] matches a known code (e.g. `"session_expired"`), it's
     * translated via [Strings]; otherwise [fallbackKey] is used.
     */
    data class ServerKey(val serverMsg: String, val fallbackKey: String) : UiText()
}
