/*
 * Lists the three theme choices: follow the system, light, or dark.
 */
package com.example.placeholder.settings

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK,
}
