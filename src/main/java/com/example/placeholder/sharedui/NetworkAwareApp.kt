/*
 * Wraps the app's content in a Scaffold and shares the device's connection state with everything
 * below it. A NetworkMonitor runs for as long as this composable stays in the composition. Its
 * isOnline flow is read in a lifecycle-aware way. That value is passed down through
 * LocalNetworkConnected and also given to the emergency view model. A shared AppMessageHostState
 * is offered through LocalAppMessageHost and drawn in the scaffold's snackbar slot.
 */
package com.example.placeholder.sharedui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.ui.components.feedback.AppMessageHostState
import com.example.placeholder.ui.components.feedback.AppMessageTone
import com.example.placeholder.ui.components.feedback.LocalAppMessageHost
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.NetworkMonitor

/**
 * Defaults to true, so composables outside NetworkAwareApp read a connected state.
 */
val LocalNetworkConnected = staticCompositionLocalOf { true }

/**
 * Network monitoring wrapper that provides connectivity state to the composition tree.
 *
 * @param language The language used for the connection-restored message.
 * @param content The composable tree shown inside the scaffold.
 */
@Composable
fun NetworkAwareApp(
    language: AppLanguage,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so recomposition keeps the same monitor instead of
    // building a new one.
    val networkMonitor = remember(context) { NetworkMonitor(context) }
    val isOnline by networkMonitor.isOnline.collectAsStateWithLifecycle()
    val messageHost = remember { AppMessageHostState() }
    var wasOffline by remember { mutableStateOf(false) }

    // The monitor starts when this enters the composition and stops on dispose, and the flow is
    // only collected in between.
    DisposableEffect(networkMonitor) {
        networkMonitor.start()
        onDispose { networkMonitor.stop() }
    }

    // Announce a restored connection only to signed-in users after an offline period
    LaunchedEffect(isOnline) {
        // A session is required, so signed-out users get no message. Any language other than
        // Arabic gets the English text.
        if (isOnline && wasOffline && SharedAppSettings.sessionManager.currentSession() != null) {
            val text = if (language == AppLanguage.ARABIC) {
                "عاد الاتصال بالإنترنت."
            } else {
                "Internet connection restored."
            }
            messageHost.show(text, AppMessageTone.Success)
        }
        // This runs after the check, so wasOffline holds the previous value. For example, offline
        // sets it true, and the next online run shows the message and resets it. An online first
        // run shows nothing.
        wasOffline = !isOnline
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        snackbarHost = { messageHost.Host() },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        content = { padding ->
            LaunchedEffect(isOnline) {
                // Runs again on every change of isOnline.
                SharedAppSettings.emergencyViewModel.setOnline(isOnline)
            }
            CompositionLocalProvider(
                LocalNetworkConnected provides isOnline,
                LocalAppMessageHost provides messageHost
            ) {

                Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.TopStart
                ) {
                    content()
                }
            }
        }
    )
}
