package com.example.placeholder.utils

/**
 * Supported app languages. `tag` is the language prefix matched against
 * language tags such as `"ar-SA"` or `"en-US"`.
 */
enum class AppLanguage(val tag: String, val isRtl: Boolean) {
    ARABIC("ar", true),
    ENGLISH("en", false);

    companion object {
        /**
         * Case-insensitive prefix match, so "AR-sa" gives ARABIC; a null or unmatched tag gives
         * null.
         */
        fun fromTag(tag: String?): AppLanguage? =
            entries.firstOrNull { tag?.lowercase()?.startsWith(it.tag) == true }
    }
}
