/*
 * Leaves the splash screen after auth restoration settles: it enforces a minimum splash time,
 * routes by auth state and drops splash from the back stack.
 */
package com.example.placeholder.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.example.placeholder.viewmodel.AuthUiState

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource.Monotonic.ValueTimeMark

import kotlinx.coroutines.delay

suspend fun restoreSession(
    splashStartedAt: ValueTimeMark,
    navController: NavHostController,
    authState: State<AuthUiState>,
) {
    // While restoring, it returns without navigating or waiting.
    if (authState.value is AuthUiState.Restoring) return

    // Keep the splash screen visible for at least one second.
    val elapsed = splashStartedAt.elapsedNow()
    val minimumSplashDuration = 1_000.milliseconds
    if (elapsed < minimumSplashDuration) {
        // For example, 300 ms elapsed waits the remaining 700 ms, while 1.2 s elapsed skips the
        // delay.
        delay(minimumSplashDuration - elapsed)
    }

    // State is read again after the delay, so a change during the wait decides the route.
    val destination = when (authState.value) {
        AuthUiState.Authenticated,
        AuthUiState.AuthenticatedOffline -> AppDestination.Main.route

        AuthUiState.SecureStorageUnavailable -> AppDestination.SecureStorage.route
        else -> AppDestination.Login.route
    }

    navController.navigate(destination) {
        // The inclusive pop also removes splash itself, so back cannot return to it.
        popUpTo(AppDestination.Splash.route) { inclusive = true }
    }
}
