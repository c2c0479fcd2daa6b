package com.example.placeholder.utils

/**
 * Stable failure codes that the UI layer localizes via `UiText.Key`.
 * Keys resolve through [Strings][com.example.placeholder.utils.Strings].
 */
object ErrorKeys {
    /**
     * Changing a value breaks Strings lookups and the server-message matching in Localization.
     */
    const val SESSION_EXPIRED = "session_expired"
    const val OFFLINE = "offline"
    const val INVALID_INPUT = "invalid_input"
    const val LOAD_FAILED = "load_failed"
}
