/*
 * Wraps one private Material3 snackbar state that both members share. Callers suspend in show to
 * queue a toned message, and Host draws it. show tags each message with its tone through
 * AppMessageVisuals, and Host reads that tone back to pick the background colour.
 */
package com.example.placeholder.ui.components.feedback

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Host state shared through [LocalAppMessageHost] so descendants can trigger global messages.
 */
class AppMessageHostState {
    private val snackbar = SnackbarHostState()
    /**
     * Text of the latest request still pending or on screen; null once that call finishes.
     */
    private var lastMessage: String? = null

    suspend fun show(
        message: String,
        tone: AppMessageTone = AppMessageTone.Info,
        actionLabel: String? = null
    ): SnackbarResult {
        // Blank text is never queued, and the call returns Dismissed at once.
        if (message.isBlank()) return SnackbarResult.Dismissed
        val activeMessage = snackbar.currentSnackbarData?.visuals?.message
        // Text already on screen is not queued again.
        if (activeMessage == message) return SnackbarResult.Dismissed
        // Text that matches the latest pending request is also dropped, so two quick identical
        // calls give one snackbar.
        if (lastMessage == message) return SnackbarResult.Dismissed
        lastMessage = message
        return try {
            snackbar.showSnackbar(
                AppMessageVisuals(
                    message = message,
                    actionLabel = actionLabel,
                    tone = tone
                )
            )
        } finally {
            // Cleared once the message closes or its caller is cancelled, so the same text can be
            // shown again later.
            lastMessage = null
        }
    }

    @Composable
    fun Host(modifier: Modifier = Modifier) {
        SnackbarHost(
            hostState = snackbar,
            modifier = modifier
        ) { data ->
            val visuals = data.visuals as? AppMessageVisuals
            // Visuals from other sources fall back to Info styling.
            val tone = visuals?.tone ?: AppMessageTone.Info
            val container = when (tone) {
                AppMessageTone.Success -> Color(0xFF1B5E20)
                AppMessageTone.Error -> Color(0xFFB71C1C)
                AppMessageTone.Warning -> Color(0xFFE65100)
                AppMessageTone.Info -> Color(0xFF263238)
            }
            val content = Color.White

            Snackbar(
                snackbarData = data,
                containerColor = container,
                contentColor = content
            )
        }
    }
}
