package com.example.placeholder.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.placeholder.BuildConfig
import com.example.placeholder.R
import com.example.placeholder.data.models.AppBuildInfo
import com.example.placeholder.data.models.MobileAppUpdateDecision
import com.example.placeholder.data.models.MobileAppVersionCheck
import com.example.placeholder.data.models.decision
import com.example.placeholder.notifications.PushRegistrationHooks
import com.example.placeholder.settings.AppSettingsStore
import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.ui.components.button.AppButton
import com.example.placeholder.ui.components.feedback.AppMessageHostState
import com.example.placeholder.ui.components.feedback.AppMessageTone
import com.example.placeholder.ui.components.feedback.LocalAppMessageHost
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.LanguageManager
import com.example.placeholder.utils.Strings
import com.example.placeholder.viewmodel.AuthUiState
import com.example.placeholder.viewmodel.AuthViewModel
import kotlin.time.TimeSource
import kotlinx.coroutines.launch

/**
 * Top-level graph: splash while the saved session is restored, then login (with tenant choice),
 * the secure-storage retry screen, or the main tabs. A deep link is parsed at once and held until
 * the main tabs take it.
 */
@Composable
fun AppNavigation(
    currentLanguage: AppLanguage,
    languageManager: LanguageManager,
    settingsStore: AppSettingsStore,
    pendingDeepLink: String?,
    onDeepLinkConsumed: () -> Unit,
) {
    val navController = rememberNavController()
    val authViewModel = remember {
        AuthViewModel(SharedAppSettings.authRepository, SharedAppSettings.sessionManager)
    }
    val authState = authViewModel.state.collectAsState()
    val messageHost = LocalAppMessageHost.current
    val scope = rememberCoroutineScope()
    val splashStartedAt = remember { TimeSource.Monotonic.markNow() }
    var pendingNavigation by remember { mutableStateOf<PendingNavigation?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    var updateRequired by remember { mutableStateOf<MobileAppVersionCheck?>(null) }

    DisposableEffect(authViewModel) {
        authViewModel.restoreSession()
        onDispose { authViewModel.dispose() }
    }
    // The emergency button may only be held while the app is in the foreground.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { owner, _ ->
            SharedAppSettings.emergencyViewModel.setForeground(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // An unparsable link is dropped; either way the activity's copy is consumed.
    LaunchedEffect(pendingDeepLink) {
        if (pendingDeepLink == null) return@LaunchedEffect
        NavigationManager.parseDeepLink(pendingDeepLink)?.let { pendingNavigation = it }
        onDeepLinkConsumed()
    }
    // The version check waits until the saved session is read, so a cached active run counts.
    val sessionRead = authState.value != AuthUiState.Restoring
    LaunchedEffect(sessionRead) {
        if (sessionRead) checkAppVersion(messageHost, currentLanguage) { updateRequired = it }
    }
    // A session the server ended is restored again, as at start: tenant choice or login.
    val sessionExpired by SharedAppSettings.sessionManager.sessionExpired.collectAsState()
    LaunchedEffect(sessionExpired) {
        if (!sessionExpired) return@LaunchedEffect
        SharedAppSettings.sessionManager.acknowledgeExpiration()
        if (navController.currentDestination?.route == AppDestination.Main.route) authViewModel.restoreSession()
    }
    // After sign-out (or an ended session) the view model settles on Idle or tenant choice; the
    // main tabs then give way to login.
    LaunchedEffect(authState.value) {
        val state = authState.value
        if ((state == AuthUiState.Idle || state is AuthUiState.TenantSelection) &&
            navController.currentDestination?.route == AppDestination.Main.route
        ) {
            navController.navigate(AppDestination.Login.route) {
                popUpTo(AppDestination.Main.route) { inclusive = true }
            }
            if (state is AuthUiState.TenantSelection) scope.launch { showPreviousSessionNotice(messageHost, currentLanguage) }
        }
    }

    NavHost(navController = navController, startDestination = AppDestination.Splash.route) {
        composable(AppDestination.Splash.route) {
            SplashScreen(currentLanguage)
            // Rerun on every state change: restoreSession returns at once while still restoring.
            LaunchedEffect(authState.value) {
                restoreSession(splashStartedAt, navController, authState)
                // Launched outside the splash, which leaves composition right after navigating.
                if (authState.value is AuthUiState.TenantSelection) {
                    scope.launch { showPreviousSessionNotice(messageHost, currentLanguage) }
                }
            }
        }
        composable(AppDestination.SecureStorage.route) {
            SecureStorageScreen(currentLanguage, onRetry = remember { RetrySavedSessionRef(authViewModel) })
            LaunchedEffect(authState.value) {
                when (authState.value) {
                    AuthUiState.Restoring, AuthUiState.SecureStorageUnavailable -> Unit
                    AuthUiState.Authenticated, AuthUiState.AuthenticatedOffline -> openMain(navController)
                    else -> navController.navigate(AppDestination.Login.route) {
                        popUpTo(AppDestination.SecureStorage.route) { inclusive = true }
                    }
                }
            }
        }
        authNavGraph(
            language = currentLanguage,
            authViewModel = authViewModel,
            onAuthenticated = OpenMainRef(navController),
        )
        composable(AppDestination.Main.route) {
            val logout = remember { LogoutRef(authViewModel) }
            // Signed in (by login or a restored session): register this device for push.
            LaunchedEffect(Unit) { PushRegistrationHooks.sync() }
            MainNavGraph(
                language = currentLanguage,
                languageManager = languageManager,
                settingsStore = settingsStore,
                pendingNavigation = pendingNavigation,
                onPendingNavigationConsumed = { pendingNavigation = null },
                // The push registration is deactivated while the session can still authorize it.
                onLogout = {
                    scope.launch {
                        deactivatePushRegistration()
                        logout()
                    }
                },
            )
        }
    }
    updateRequired?.let { UpdateRequiredDialog(it, currentLanguage) }
}

/**
 * Asks the backend whether this build is still supported. An optional update is announced through
 * the message host (the backend's message when it gives one), a required one goes to onRequired;
 * a failed check changes nothing.
 */
private suspend fun checkAppVersion(messageHost: AppMessageHostState?, language: AppLanguage, onRequired: (MobileAppVersionCheck) -> Unit) {
    val check = SharedAppSettings.mobileAppVersionsRepository
        .check(AppBuildInfo("Android", BuildConfig.VERSION_CODE)).getOrNull() ?: return
    val hasActiveRun = SharedAppSettings.activeRunCache.read(SharedAppSettings.sessionManager.currentSession()) != null
    when (check.decision(hasActiveRun)) {
        MobileAppUpdateDecision.Required -> onRequired(check)
        MobileAppUpdateDecision.Optional -> messageHost?.show(
            check.message ?: if (language == AppLanguage.ARABIC) "يتوفر إصدار أحدث من التطبيق." else "A newer version of the app is available.",
            AppMessageTone.Info,
        )
        MobileAppUpdateDecision.None -> Unit
    }
}

/** Ignores dismissal: this build may no longer be used. Its one button, when the backend names a store link, opens it. */
@Composable
private fun UpdateRequiredDialog(check: MobileAppVersionCheck, language: AppLanguage) {
    val arabic = language == AppLanguage.ARABIC
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            check.storeUrl?.let { url ->
                TextButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) {
                    Text(if (arabic) "تحديث" else "Update")
                }
            }
        },
        title = { Text(if (arabic) "التحديث مطلوب" else "Update required") },
        text = {
            Text(
                check.message ?: if (arabic) {
                    "لم يعد هذا الإصدار مدعوماً. حدّثي التطبيق من المتجر للمتابعة."
                } else {
                    "This version is no longer supported. Update the app from the store to continue."
                },
            )
        },
    )
}

/** Opens the main tabs and clears everything below, so Back cannot return to login. */
fun openMain(navController: NavHostController) {
    navController.navigate(AppDestination.Main.route) {
        popUpTo(navController.graph.id) { inclusive = true }
        launchSingleTop = true
    }
}

@Composable
private fun SplashScreen(language: AppLanguage) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.splash_brand_blue)),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.splash_logo_white),
            contentDescription = Strings.get("app_logo", language),
            modifier = Modifier.size(160.dp),
        )
    }
}

@Composable
private fun SecureStorageScreen(language: AppLanguage, onRetry: () -> Unit) {
    val arabic = language == AppLanguage.ARABIC
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(AppSpacing.Xxl),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Lg, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (arabic) "تعذر فتح التخزين الآمن" else "Secure storage is unavailable",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = if (arabic) {
                "تعذرت قراءة الجلسة المحفوظة على هذا الجهاز الآن. أعيدي المحاولة."
            } else {
                "The saved session cannot be read on this device right now. Try again."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        AppButton(text = Strings.get("retry", language), onClick = onRetry)
    }
}
