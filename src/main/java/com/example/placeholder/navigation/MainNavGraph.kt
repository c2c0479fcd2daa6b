/*
 * Builds the signed-in part of the app: a Scaffold with an offline banner at the top, a bottom bar
 * on some routes, and a NavHost that maps each MainDestination route to its screen. MainNavGraph
 * keeps a little saveable state: the logout dialog flag, two refresh counters and a deep-linked
 * run id. It hands that state to screens so that an action in one screen, such as finishing a run
 * or changing a route assignment, reloads the lists shown by another. Navigation requests from
 * outside arrive as pendingNavigation, are turned into back-stack moves, and are then reported as
 * consumed. The settings screen reads the theme from the store's flow, the language override from
 * LanguageManager, and the supervisor name from the current session token.
 */
package com.example.placeholder.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.placeholder.data.auth.JwtClaims
import com.example.placeholder.settings.AppSettingsStore
import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.settings.ThemeMode
import com.example.placeholder.sharedui.LocalNetworkConnected
import com.example.placeholder.ui.components.branding.AppScreenHeader
import com.example.placeholder.ui.components.button.AppButton
import com.example.placeholder.ui.components.button.AppButtonVariant
import com.example.placeholder.ui.screen.AssignedRouteDetailsScreen
import com.example.placeholder.ui.screen.AssignedRoutesScreen
import com.example.placeholder.ui.screen.ActiveTransportRunScreen
import com.example.placeholder.ui.screen.EmergencyPanel
import com.example.placeholder.ui.screen.RunCompletionSummaryScreen
import com.example.placeholder.ui.screen.RunRouteDetailsScreen
import com.example.placeholder.ui.screen.TodayRunsScreen
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.ui.theme.amanakColors
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.LanguageManager
import com.example.placeholder.utils.Strings
import com.example.placeholder.viewmodel.RunCompletionSummary

/**
 * The caller owns pendingNavigation and is told through onPendingNavigationConsumed once it has
 * been acted on. onLogout is never called directly from a screen; it runs only after the confirm
 * button of the dialog below.
 */
@Composable
fun MainNavGraph(
    language: AppLanguage,
    languageManager: LanguageManager,
    settingsStore: AppSettingsStore,
    pendingNavigation: PendingNavigation?,
    onPendingNavigationConsumed: () -> Unit,
    onLogout: () -> Unit,
) {
    // rememberSaveable keeps the dialog open across configuration changes and process recreation,
    // the same as the counters and the run id below.
    var showLogoutDialog by rememberSaveable { mutableStateOf(false) }
    // Counters bumped to make the routes and runs lists reload.
    var routesVersion by rememberSaveable { mutableIntStateOf(0) }
    var runsVersion by rememberSaveable { mutableIntStateOf(0) }
    // The deep-linked run id is held here rather than passed as a route argument. TodayRunsScreen
    // receives it and clears it through onDeepLinkConsumed, so a run is opened only once even if
    // the runs screen recomposes.
    var deepLinkedRunId by rememberSaveable { mutableStateOf<String?>(null) }
    val navController = rememberNavController()
    // Observing the back stack as state makes route, showBack and the bottom bar recompute after
    // every navigation.
    val backStack by navController.currentBackStackEntryAsState()
    // route is the destination's route pattern, for example
    // "daily-runs/route/{runId}/{serviceDate}", not the filled-in path. It is null before the
    // graph has a current entry.
    val route = backStack?.destination?.route
    val online = LocalNetworkConnected.current

    // The effect restarts only when pendingNavigation changes. After the caller clears it, the
    // null branch does nothing, so the same request is not replayed.
    LaunchedEffect(pendingNavigation) {
        when (val target = pendingNavigation) {
            is PendingNavigation.RouteDetails -> {
                // The Routes tab goes on the stack first, with launchSingleTop so it is not
                // duplicated if it is already on top. The details screen is then pushed above it,
                // so back from details lands on the routes list.
                navController.navigate(MainDestination.Routes.route) { launchSingleTop = true }
                navController.navigate(MainDestination.RouteDetails.routeFor(target.plannedRouteId))
                onPendingNavigationConsumed()
            }
            is PendingNavigation.RunDetails -> {
                // The id is stored before navigating so TodayRunsScreen already sees it when the
                // DailyRuns entry is composed.
                deepLinkedRunId = target.transportRunId
                navController.navigate(MainDestination.DailyRuns.route) { launchSingleTop = true }
                onPendingNavigationConsumed()
            }
            null -> Unit
        }
    }

    // The handler is enabled only on routes that NavigationManager does not treat as main roots.
    // On roots, back falls through to the next handler, such as the activity.
    val showBack = route != null && !NavigationManager.isMainRoot(route)
    BackHandler(enabled = showBack) {
        // When Settings is current and the handler is enabled, back always goes to DailyRuns
        // instead of popping, so where back leads does not depend on what lies beneath Settings.
        if (route == MainDestination.Settings.route) {
            navController.navigate(MainDestination.DailyRuns.route) { launchSingleTop = true }
        } else {
            navController.popBackStack()
        }
    }

    // contentWindowInsets of zero stops the Scaffold from adding system-bar insets to
    // innerPadding. That is why the offline banner applies statusBarsPadding itself.
    Scaffold(
        topBar = {
            if (!online) MainOfflineBanner(language = language)
        },
        bottomBar = {
            if (NavigationManager.shouldShowBottomBar(route)) {
                // The bottom bar is shown only for routes that
                // NavigationManager.shouldShowBottomBar accepts. A null route is passed through as
                // it is.
                AppBottomBar(navController = navController, language = language)
            }
        },
        contentWindowInsets = WindowInsets(0),
    ) { innerPadding ->
        NavHost(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            navController = navController,
            startDestination = MainDestination.DailyRuns.route,
        ) {
            // DailyRuns is the start destination. refreshKey changes whenever runsVersion is
            // bumped, which is how other screens make this list reload.
            composable(MainDestination.DailyRuns.route) {
                TodayRunsScreen(
                    language = language,
                    refreshKey = runsVersion,
                    deepLinkedRunId = deepLinkedRunId,
                    onDeepLinkConsumed = { deepLinkedRunId = null },
                    onOpenActiveRun = {
                        navController.navigate(MainDestination.ActiveRun.route) { launchSingleTop = true }
                    },
                    onOpenRun = { runId, date ->
                        navController.navigate("daily-runs/route/$runId/$date")
                    },
                )
            }

            // The routes list reloads when routesVersion is bumped, by run completion or by an
            // assignment change.
            composable(MainDestination.Routes.route) {
                AssignedRoutesScreen(
                    language = language,
                    refreshKey = routesVersion,
                    onOpenRoute = { plannedRouteId ->
                        navController.navigate(MainDestination.RouteDetails.routeFor(plannedRouteId))
                    },
                )
            }

            // A static screen; see NotificationsScreen below.
            composable(MainDestination.Notifications.route) {
                NotificationsScreen(language = language)
            }

            // The settings logout button only raises showLogoutDialog; the actual sign-out waits
            // for confirmation.
            composable(MainDestination.Settings.route) {
                SettingsRoot(
                    language = language,
                    manager = languageManager,
                    store = settingsStore,
                    onLogout = { showLogoutDialog = true },
                )
            }

            // On completion both lists are marked stale, and the summary counts travel as route
            // arguments built by RunSummary.routeFor. popUpTo with inclusive = true removes
            // ActiveRun itself, so back from the summary cannot return to the finished run. For
            // example, [DailyRuns, ActiveRun] becomes [DailyRuns, RunSummary].
            composable(MainDestination.ActiveRun.route) {
                ActiveTransportRunScreen(
                    language = language,
                    onBack = { navController.popBackStack() },
                    onCompleted = { summary ->
                        routesVersion += 1
                        runsVersion += 1
                        navController.navigate(
                            MainDestination.RunSummary.routeFor(
                                waiting = summary.waitingCount,
                                onBoard = summary.onBoardCount,
                                dropped = summary.droppedOffCount,
                                exceptions = summary.exceptionCount,
                                remote = summary.completedRemotely,
                            ),
                        ) {
                            popUpTo(MainDestination.ActiveRun.route) { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                )
            }

            // The argument types must match what routeFor writes: four Int values and one Bool.
            composable(
                route = MainDestination.RunSummary.route,
                arguments = listOf(
                    navArgument("waiting") { type = NavType.IntType },
                    navArgument("onBoard") { type = NavType.IntType },
                    navArgument("dropped") { type = NavType.IntType },
                    navArgument("exceptions") { type = NavType.IntType },
                    navArgument("remote") { type = NavType.BoolType },
                ),
            ) { entry ->
                val args = entry.arguments
                // The summary is rebuilt from the arguments rather than shared in memory, so it
                // survives recreation. If the bundle is null, every count falls back to 0 and
                // completedRemotely to false.
                val summary = RunCompletionSummary(
                    "",
                    waitingCount = args?.getInt("waiting") ?: 0,
                    onBoardCount = args?.getInt("onBoard") ?: 0,
                    droppedOffCount = args?.getInt("dropped") ?: 0,
                    exceptionCount = args?.getInt("exceptions") ?: 0,
                    completedRemotely = args?.getBoolean("remote") ?: false,
                )
                // onBack pops down to and including the existing DailyRuns entry and then pushes a
                // new one. For example, [DailyRuns, RunSummary] becomes a single fresh DailyRuns,
                // which picks up the bumped runsVersion.
                RunCompletionSummaryScreen(
                    summary = summary,
                    language = language,
                    onBack = {
                        navController.navigate(MainDestination.DailyRuns.route) {
                            popUpTo(MainDestination.DailyRuns.route) { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                )
            }

            // This route pattern has no MainDestination entry; the string built in onOpenRun at
            // DailyRuns must keep the same shape. Both arguments default to strings, and a missing
            // argument becomes an empty string through orEmpty.
            composable(
                route = "daily-runs/route/{runId}/{serviceDate}",
            ) { entry ->
                RunRouteDetailsScreen(
                    runId = entry.arguments?.getString("runId").orEmpty(),
                    serviceDate = entry.arguments?.getString("serviceDate").orEmpty(),
                    language = language,
                    onBack = { navController.popBackStack() },
                )
            }

            // A change of route assignment bumps both counters because it affects both lists.
            // Opening the runs tab reloads the runs list and goes to that tab.
            composable(
                route = MainDestination.RouteDetails.route,
                arguments = listOf(navArgument("plannedRouteId") { type = NavType.StringType }),
            ) { entry ->
                AssignedRouteDetailsScreen(
                    plannedRouteId = entry.arguments?.getString("plannedRouteId").orEmpty(),
                    language = language,
                    onBack = { navController.popBackStack() },
                    onOpenRunsTab = {
                        runsVersion += 1
                        navController.navigate(MainDestination.DailyRuns.route) {
                            // Without inclusive, the existing DailyRuns entry is kept and
                            // everything above it is popped. launchSingleTop then reuses that
                            // entry, so [DailyRuns, RouteDetails] becomes [DailyRuns] rather than
                            // gaining a second DailyRuns.
                            popUpTo(MainDestination.DailyRuns.route)
                            launchSingleTop = true
                        }
                    },
                    onRouteAssignmentChanged = {
                        routesVersion += 1
                        runsVersion += 1
                    },
                    onOpenTodayRun = {
                        navController.navigate(MainDestination.DailyRuns.route) {
                            // This uses the same stack move as onOpenRunsTab but does not bump
                            // runsVersion, so the runs list is not forced to reload.
                            popUpTo(MainDestination.DailyRuns.route)
                            launchSingleTop = true
                        }
                    },
                )
            }
        }
    }

    // The dialog is composed outside the Scaffold, so it covers the whole screen, bars included.
    // Dismissing or cancelling only clears the flag, while confirm clears it before calling
    // onLogout.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutDialog = false
                        onLogout()
                    },
                ) {
                    // Each label here is Arabic only for AppLanguage.ARABIC; every other language
                    // gets the English text.
                    Text(if (language == AppLanguage.ARABIC) "تأكيد" else "Confirm")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    Text(if (language == AppLanguage.ARABIC) "إلغاء" else "Cancel")
                }
            },
            title = {
                Text(
                    if (language == AppLanguage.ARABIC) "تسجيل الخروج" else "Sign out",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Start,
                )
            },
            text = {
                Text(
                    if (language == AppLanguage.ARABIC) {
                        "هل تريد تسجيل الخروج؟ ستبقى عمليات الطلاب المعلّقة محفوظة لهذا الحساب وهذه المدرسة."
                    } else {
                        "Do you want to sign out? Pending student operations remain saved for this account and school."
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Start,
                )
            },
        )
    }
}

/**
 * Shown as the Scaffold's topBar only while LocalNetworkConnected is false. It applies
 * statusBarsPadding itself because the Scaffold passes no insets.
 */
@Composable
private fun MainOfflineBanner(language: AppLanguage) {
    val colors = MaterialTheme.amanakColors
    // The warning container colors come from the theme extension, so the banner follows light and
    // dark themes.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = colors.warningContainer,
        contentColor = colors.onWarningContainer,
    ) {
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = AppSpacing.Lg, vertical = AppSpacing.Sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
        ) {
            // The icon has no content description because the text beside it carries the message.
            Icon(imageVector = Icons.Default.WifiOff, contentDescription = null)
            Text(
                text = if (language == AppLanguage.ARABIC) {
                    "أنتِ دون اتصال. يمكنك متابعة الرحلة المحفوظة؛ تُزامن العمليات عند عودة الإنترنت."
                } else {
                    "Offline. You can continue the saved run; actions sync when reconnected."
                },
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Loads no data: it shows a header and a fixed empty-state text, both looked up in Strings for the
 * current language.
 */
@Composable
private fun NotificationsScreen(language: AppLanguage) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Md),
    ) {
        AppScreenHeader(title = Strings.get("notifications", language))
        Text(
            text = Strings.get("notifications_empty", language),
            modifier = Modifier.padding(horizontal = AppSpacing.Xxl),
        )
    }
}

/**
 * Renders the profile card, language and theme choices and a sign-out button. The choices write
 * straight to LanguageManager and AppSettingsStore, and the UI updates when they emit.
 */
@Composable
private fun SettingsRoot(
    language: AppLanguage,
    manager: LanguageManager,
    store: AppSettingsStore,
    onLogout: () -> Unit,
) {
    // collectAsStateWithLifecycle collects the store's theme only while the lifecycle is at least
    // started, and recomposes the theme chips on each emission.
    val theme by store.theme.collectAsStateWithLifecycle()
    // The token is read once per composition and is not observed. A token change shows here only
    // when this composable next recomposes.
    val token = SharedAppSettings.sessionManager.currentToken().orEmpty()
    // Whenever displayName yields null, the card falls back to a generic supervisor label below.
    val supervisorName = JwtClaims.displayName(token)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Md),
    ) {
        AppScreenHeader(title = if (language == AppLanguage.ARABIC) "الإعدادات" else "Settings")
        // EmergencyPanel sits outside the padded inner column, so it is not given this screen's
        // horizontal padding.
        EmergencyPanel()
        Column(
            modifier = Modifier.padding(horizontal = AppSpacing.Lg),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.Md),
        ) {
        // The profile card uses the same shape and colors as SettingsSectionCard so the cards line
        // up.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(AppSpacing.Lg),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A circle-shaped Surface around a fixed-size Spacer draws a plain colored dot of
                // AppSpacing.Md as an avatar.
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    androidx.compose.foundation.layout.Spacer(
                        modifier = Modifier.size(AppSpacing.Md),
                    )
                }
                Spacer(modifier = Modifier.width(AppSpacing.Md))
                // weight(1f) gives the text column all remaining width, which pushes the status
                // column to the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = supervisorName
                            ?: if (language == AppLanguage.ARABIC) "حساب المشرفة" else "Supervisor account",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = if (language == AppLanguage.ARABIC) "مشرفة نقل" else "Transport supervisor",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        text = if (language == AppLanguage.ARABIC) {
                            "جاهزة لتشغيل الرحلات"
                        } else {
                            "Ready for run operations"
                        },
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        text = if (language == AppLanguage.ARABIC) "نشطة" else "Active",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        SettingsSectionCard(
            title = if (language == AppLanguage.ARABIC) "اللغة" else "Language",
            icon = { Icon(imageVector = Icons.Default.Language, contentDescription = null) },
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
            ) {
                // Exactly one language chip is selected. System is selected when no override is
                // set, and a language chip is selected only when an override exists and matches
                // the effective language. For example, with no override and a device in Arabic,
                // only System is selected.
                FilterChip(
                    selected = manager.languageOverride.value == null,
                    onClick = { manager.setLanguage(null) },
                    label = { Text(if (language == AppLanguage.ARABIC) "النظام" else "System") },
                    modifier = Modifier.weight(1f),
                )
                FilterChip(
                    selected = language == AppLanguage.ARABIC &&
                        manager.languageOverride.value != null,
                    onClick = { manager.setLanguage(AppLanguage.ARABIC) },
                    label = { Text("العربية") },
                    modifier = Modifier.weight(1f),
                )
                FilterChip(
                    selected = language == AppLanguage.ENGLISH &&
                        manager.languageOverride.value != null,
                    onClick = { manager.setLanguage(AppLanguage.ENGLISH) },
                    label = { Text("English") },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        SettingsSectionCard(
            title = if (language == AppLanguage.ARABIC) "المظهر" else "Appearance",
            icon = { Icon(imageVector = Icons.Default.Palette, contentDescription = null) },
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
            ) {
                // One chip is drawn per ThemeMode entry, in declaration order. The when below is
                // an expression over the enum, so a new ThemeMode will not compile until it is
                // given a label here.
                ThemeMode.entries.forEach { mode ->
                    FilterChip(
                        selected = theme == mode,
                        onClick = { store.setTheme(mode) },
                        label = {
                            Text(
                                when (mode) {
                                    ThemeMode.SYSTEM -> if (language == AppLanguage.ARABIC) "النظام" else "System"
                                    ThemeMode.LIGHT -> if (language == AppLanguage.ARABIC) "فاتح" else "Light"
                                    ThemeMode.DARK -> if (language == AppLanguage.ARABIC) "داكن" else "Dark"
                                },
                            )
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // This only calls onLogout, which MainNavGraph maps to opening the confirmation dialog.
        AppButton(
            text = if (language == AppLanguage.ARABIC) "تسجيل الخروج" else "Sign out",
            onClick = onLogout,
            variant = AppButtonVariant.Destructive,
        )
        }
    }
}

/**
 * A shared card shell with the same shape and surface color as the profile card. It shows an icon
 * and a bold title row, with the caller's content below.
 */
@Composable
private fun SettingsSectionCard(
    title: String,
    icon: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppSpacing.Lg),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.Md),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
            ) {
                icon()
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // content is placed in a Column that is not scrollable; scrolling comes from the outer
            // settings Column.
            content()
        }
    }
}
