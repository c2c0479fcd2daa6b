/*
 * Lists the five tones AppStatusBadge maps to colors and icons.
 */
package com.example.placeholder.ui.components.status

enum class AppStatusTone {
    Success,
    Warning,
    Error,
    Info,
    Neutral
}
