/*
 * Hosts the today list and ties it to a TodayRunsViewModel that it creates. Effects feed the view
 * model network status, reload it when refreshKey changes and on resume, and react to its one-shot
 * active-run navigation event. Local state holds the start reason and which run's start dialog or
 * summary dialog is open. The body shows one of three things: a spinner, an error with retry, or a
 * lazy list whose trailing item asks for the next page.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.sharedui.LocalNetworkConnected
import com.example.placeholder.ui.components.branding.AppScreenHeader
import com.example.placeholder.ui.components.button.AppButton
import com.example.placeholder.ui.components.button.AppButtonVariant
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings
import com.example.placeholder.utils.transportRunTimeText
import com.example.placeholder.viewmodel.TodayRunsViewModel

/**
 * Today's runs of the signed-in supervisor. It builds its own view model from SharedAppSettings
 * and disposes it. Start opens a confirmation with the run's assigned details
 * (TodayRunsStartDialog); a started or active run opens through onOpenActiveRun, a run's route
 * through onOpenRun, and a deep-linked run is opened on its route screen once the list is known.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodayRunsScreen(
    language: AppLanguage,
    refreshKey: Int,
    deepLinkedRunId: String?,
    onDeepLinkConsumed: () -> Unit,
    onOpenActiveRun: () -> Unit,
    onOpenRun: (runId: String, serviceDate: String) -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    // remember without keys keeps one instance only while this screen stays in the composition;
    // leaving and re-entering the composition builds a new one.
    val viewModel = remember {
        TodayRunsViewModel(
            realtime = SharedAppSettings.runAbsenceRealtime,
            absencePushes = SharedAppSettings.transportAbsencePushCoordinator,
        )
    }
    // Keyed on the instance, so its disposer is set up once per view model created above.
    DisposableEffect(viewModel) { ViewModelDisposer(viewModel) }
    // Collection pauses while the lifecycle is below STARTED; the State object itself, not just
    // its value, is passed down to each card.
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    val state = stateDelegate.value
    val online = LocalNetworkConnected.current
    // setOnline runs before the first load, so an offline start shows the cached list at once.
    LaunchedEffect(online) { viewModel.setOnline(online) }
    // Runs on first composition and again whenever refreshKey takes a new value.
    LaunchedEffect(refreshKey) { viewModel.load() }
    // Coming back to the app reloads a list that was already shown.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, viewModel) {
        // Reads viewModel.state.value when the event fires rather than the captured snapshot, so
        // an ON_RESUME before any load completes is ignored and the first fetch is left to load().
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && viewModel.state.value.hasLoaded) viewModel.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A change of either key reruns this effect with a fresh observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Hoisted here so the cards and the start dialog edit the same reason text.
    val startReason = remember { mutableStateOf("") }
    // A non-null value means the start dialog is open for that run; null closes it.
    val runAwaitingStartConfirmation = remember { mutableStateOf<TransportRunSummary?>(null) }
    val summaryRun = remember { mutableStateOf<TransportRunSummary?>(null) }

    // Keyed on the event, so each new event is handled once: it is consumed first, then the dialog
    // and the assigned details are cleared before navigating.
    LaunchedEffect(state.activeRunNavigationEvent) {
        // The effect also reruns when the event returns to null after consumption; that run does
        // nothing.
        if (state.activeRunNavigationEvent == null) return@LaunchedEffect
        viewModel.consumeActiveRunNavigation()
        runAwaitingStartConfirmation.value = null
        viewModel.dismissAssignedDetails()
        onOpenActiveRun()
    }
    // Reruns as hasLoaded and isInitialLoading change and acts only once a load has finished.
    LaunchedEffect(deepLinkedRunId, state.hasLoaded, state.isInitialLoading) {
        val runId = deepLinkedRunId ?: return@LaunchedEffect
        if (!state.hasLoaded || state.isInitialLoading) return@LaunchedEffect
        // Only runs already in state.runs can be found, so an id on a later page opens nothing;
        // the link is consumed either way.
        state.runs.firstOrNull { it.id == runId }?.let { ShowRouteAction(onOpenRun, it)() }
        onDeepLinkConsumed()
    }

    // Each action is remembered per view model, so the handlers passed down keep the same identity
    // across recompositions.
    val refresh = remember(viewModel) { RefreshTodayRunsAction(viewModel) }
    val retry = remember(viewModel) { RetryTodayRunsAction(viewModel) }
    val refreshButton = remember(viewModel) { RefreshTodayRunsButtonAction(viewModel) }
    val loadNextPage = remember(viewModel) { LoadNextPageAction(viewModel) }
    val itemContent = TodayRunItemContent(
        items = state.runs,
        language = language,
        onActiveRun = onOpenActiveRun,
        startReason = startReason,
        viewModel = viewModel,
        stateDelegate = stateDelegate,
        onShowRoute = onOpenRun,
        runAwaitingStartConfirmation = runAwaitingStartConfirmation,
        summaryRun = summaryRun,
    )

    Column(Modifier.fillMaxSize()) {
        AppScreenHeader(Strings.get("daily_runs", language))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.Lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Null until a last-updated time exists, which leaves the status text empty unless
            // cached data is shown.
            val updated = state.lastUpdatedAtUtc?.let(::transportRunTimeText)
            Text(
                text = when {
                    // Cached data takes precedence over a plain timestamp; with a time it shows
                    // the offline label followed by " · last updated" and that time.
                    state.isShowingCachedData -> (if (arabic) "رحلات محفوظة دون اتصال" else "Saved runs (offline)") +
                        (updated?.let { if (arabic) " · آخر تحديث $it" else " · last updated $it" } ?: "")
                    updated != null -> if (arabic) "آخر تحديث $updated" else "Last updated $updated"
                    else -> ""
                },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Disabled while offline and while a refresh is running, so a tap cannot start a
            // second refresh during one already in progress.
            TextButton(onClick = refreshButton, enabled = online && !state.isRefreshing) {
                Text(Strings.get("refresh", language))
            }
        }
        // A list-level error is shown only above a non-empty list and while no start dialog is
        // open; the dialog shows errors itself, and an empty list has its own error block below.
        state.error?.takeIf { state.runs.isNotEmpty() && runAwaitingStartConfirmation.value == null }?.let { error ->
            Text(
                text = activeRunErrorText(error, language),
                modifier = Modifier.padding(horizontal = AppSpacing.Lg),
                color = MaterialTheme.colorScheme.error,
            )
        }
        PullToRefreshBox(
            isRefreshing = state.isRefreshing,
            onRefresh = refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            when {
                // The spinner shows only while the list is empty and either the first load is
                // running or nothing has loaded yet.
                state.runs.isEmpty() && (state.isInitialLoading || !state.hasLoaded) -> Box(Modifier.fillMaxSize()) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                // After a load, an empty list with an error shows the error and a retry button in
                // place of the list.
                state.runs.isEmpty() && state.error != null -> Column(
                    modifier = Modifier.fillMaxWidth().padding(AppSpacing.Lg),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
                ) {
                    Text(activeRunErrorText(state.error, language), color = MaterialTheme.colorScheme.error)
                    AppButton(text = Strings.get("retry", language), onClick = retry, variant = AppButtonVariant.Outline)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(AppSpacing.Lg),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.Md),
                ) {
                    // Reached only when the list is empty, a load has finished and there is no
                    // error.
                    if (state.runs.isEmpty()) item {
                        Text(if (arabic) "لا توجد رحلات اليوم." else "No runs today.")
                    }
                    // Rows are keyed by run id, so each row keeps its item state when the list
                    // order changes.
                    items(
                        count = state.runs.size,
                        key = ItemKeyFunction({ (it as TransportRunSummary).id }, state.runs),
                        contentType = ItemContentTypeFunction({ null }, state.runs),
                    ) { index -> itemContent(this, index) }
                    // Reaching the end of the list asks for the next page.
                    if (state.hasMore) item {
                        // Keyed on the list size, so the next page is requested once per size; a
                        // page that adds nothing triggers no new request until the size changes or
                        // this item re-enters the composition.
                        LaunchedEffect(state.runs.size) { loadNextPage(this) }
                        Box(Modifier.fillMaxWidth()) {
                            CircularProgressIndicator(Modifier.align(Alignment.Center))
                        }
                    }
                }
            }
        }
    }

    // The run stays open after confirm, because onConfirm never clears it; the navigation effect
    // above closes it. A blank reason is sent to start as null.
    runAwaitingStartConfirmation.value?.let { run ->
        TodayRunsStartDialog(
            run = run,
            state = state,
            language = language,
            startReason = startReason,
            onConfirm = {
                viewModel.clearStartReasonRequest()
                viewModel.start(run.id, startReason.value.takeIf { it.isNotBlank() })
            },
            onDismiss = {
                runAwaitingStartConfirmation.value = null
                viewModel.clearStartReasonRequest()
                DismissAssignedDetailsAction(viewModel)()
            },
        )
    }
    // Dismissing only clears summaryRun; the view model is not involved.
    summaryRun.value?.let { run ->
        TodayRunsSummaryDialog(run = run, language = language, onDismiss = { summaryRun.value = null })
    }
}
