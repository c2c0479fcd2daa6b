/*
 * fromBuildValue trims its input, matches an id exactly and case-sensitively, and throws
 * IllegalStateException for any other value.
 */
package com.example.placeholder.data.network

enum class AppEnvironment(val id: String) {
    Staging("staging"),
    Production("production");

    companion object {
        fun fromBuildValue(value: String): AppEnvironment =
            entries.firstOrNull { it.id == value.trim() }
                ?: error("Unknown APP_ENVIRONMENT: $value")
    }
}
