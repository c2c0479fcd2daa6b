/*
 * Snackbar visuals that carry an AppMessageTone so the host can colour each message by severity.
 */
package com.example.placeholder.ui.components.feedback

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

internal data class AppMessageVisuals(
    override val message: String,
    override val actionLabel: String?,
    val tone: AppMessageTone
) : SnackbarVisuals {
    /**
     * Every message offers a close button.
     */
    override val withDismissAction: Boolean = true
    /**
     * Errors and warnings stay on screen longer, while successes and info messages use the short
     * duration.
     */
    override val duration: SnackbarDuration = when (tone) {
        AppMessageTone.Error, AppMessageTone.Warning -> SnackbarDuration.Long
        AppMessageTone.Success, AppMessageTone.Info -> SnackbarDuration.Short
    }
}
