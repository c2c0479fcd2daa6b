/*
 * Severity levels that choose a message's colour and display duration.
 */
package com.example.placeholder.ui.components.feedback

enum class AppMessageTone {
    Success,
    Error,
    Warning,
    Info
}
