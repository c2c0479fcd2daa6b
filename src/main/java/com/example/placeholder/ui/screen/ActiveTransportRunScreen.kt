/*
 * Renders the supervisor's active run from the view model's ActiveRunUiState and sends every user
 * action back into that same view model. The top composable creates the model, tells it about
 * connectivity and loads it once, then forwards the completion event to onCompleted. It keeps four
 * pieces of local state: the last location fix, the view mode, the student picked for the map and
 * the open dialog. The private helpers draw messages, the status line, a four-page student pager
 * and the completion bar. The plain functions turn the run's stops into map points and turn
 * message keys, error kinds and location statuses into English or Arabic text.
 */
package com.example.placeholder.ui.screen

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentState
import com.example.placeholder.data.models.TransportRunStopSnapshot
import com.example.placeholder.data.models.ManualStudentEventType
import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.sharedui.LocalNetworkConnected
import com.example.placeholder.ui.components.button.AppButton
import com.example.placeholder.ui.components.button.AppButtonVariant
import com.example.placeholder.ui.components.map.RouteMapPoint
import com.example.placeholder.ui.components.map.RouteMapPointState
import com.example.placeholder.ui.components.status.AppStatusBadge
import com.example.placeholder.ui.components.status.AppStatusTone
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings
import com.example.placeholder.viewmodel.ActiveRunUiState
import com.example.placeholder.viewmodel.ActiveTransportRunViewModel
import com.example.placeholder.viewmodel.RunCompletionSummary
import com.example.placeholder.viewmodel.RunLocationStatus
import com.example.placeholder.viewmodel.TransportRunError
import com.example.placeholder.viewmodel.TransportRunErrorKind
import com.example.placeholder.viewmodel.activeRunExceptionCount

/**
 * The supervisor's active run. It builds its own view model from SharedAppSettings and disposes
 * it; students are shown by state on four pages, or the run's stops in map mode. While the run is
 * shown, location fixes, NFC cards and the vehicle QR scan feed the view model
 * (ActiveRunDeviceEffects.kt); a completion hands its summary to onCompleted.
 */
@Composable
fun ActiveTransportRunScreen(
    language: AppLanguage,
    onBack: () -> Unit,
    onCompleted: (RunCompletionSummary) -> Unit,
) {
    // Picks the literal English or Arabic strings below; text looked up by key goes through
    // Strings.get instead.
    val arabic = language == AppLanguage.ARABIC
    // remember has no keys, so one model lives for as long as this screen stays in composition and
    // survives recompositions; the SharedAppSettings values are read only when it is created.
    val model = remember {
        ActiveTransportRunViewModel(
            realtime = SharedAppSettings.runAbsenceRealtime,
            absencePushes = SharedAppSettings.transportAbsencePushCoordinator,
            trackingSession = SharedAppSettings.activeRunTrackingSession,
        )
    }
    // Keyed on a model that never changes here, so the effect's dispose step runs once, when the
    // screen leaves composition.
    DisposableEffect(model) { ActiveTransportRunDisposable(model) }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and picks
    // up the current value again when the screen returns.
    val state by model.state.collectAsStateWithLifecycle()
    val online = LocalNetworkConnected.current
    // Keyed on the connectivity flag, so it runs once with the starting value and again on each
    // change, keeping the model's idea of online in step.
    LaunchedEffect(online) { model.setOnline(online) }
    // The load is launched once per model and does not run again on recomposition; later reloads
    // go through the refresh action.
    LaunchedEffect(model) { model.load() }
    // Restarts whenever the event value changes. Both the event and the summary must be present,
    // and the event is consumed before onCompleted runs, so the model marks it handled whatever
    // the callback then does to this screen.
    LaunchedEffect(state.completionNavigationEvent) {
        val summary = state.completionSummary
        if (state.completionNavigationEvent != null && summary != null) {
            model.consumeCompletionNavigation()
            onCompleted(summary)
        }
    }

    // The latest fix goes with each boarding, drop-off and card tap, so the server can judge where
    // a student left the bus.
    var lastFix by remember { mutableStateOf<Location?>(null) }
    // Copied into a local val so the null checks in the when below smart-cast it, and the else
    // branch receives a non-null run.
    val run = state.run
    // Passes lastFix as a lambda so the device effects always read the current fix rather than the
    // one captured at this composition. Writing it through onFix updates every reader. The return
    // value is the callback that asks for location permission.
    val requestLocationPermission = ActiveRunDeviceEffects(
        model = model,
        runActive = run != null,
        scanRequest = state.vehicleQrScanRequest,
        language = language,
        lastFix = { lastFix },
        onFix = { lastFix = it },
    )

    // Like the model, these are held with plain remember, so they reset whenever this composable
    // is recreated.
    var mode by remember { mutableStateOf(ActiveRunExperienceMode.Students) }
    // Set only when a student is picked for the map and never cleared, so the map keeps the last
    // choice after switching back to the students view.
    var selectedStudentId by remember { mutableStateOf<String?>(null) }
    // Only one dialog can be open at a time; null means none, and each dialog closes by setting
    // this back to null.
    var dialog by remember { mutableStateOf<ActiveRunDialog?>(null) }
    // remember(model) keeps the same action object across recompositions, so the button is not
    // handed a new callback each time.
    val refresh = remember(model) { RefreshActiveRunAction(model) }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.Sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only calls back; the model is disposed by the DisposableEffect when the screen
            // actually leaves composition.
            TextButton(onClick = onBack) { Text(if (arabic) "رجوع" else "Back") }
            // Uses the run's title, then its planned route name; the generic heading appears only
            // while no run is present.
            Text(
                text = run?.let { it.title ?: it.plannedRouteName } ?: if (arabic) "الرحلة النشطة" else "Active run",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Disabled while a load is running, so a second refresh cannot overlap the first.
            TextButton(onClick = refresh, enabled = !state.isLoading) { Text(Strings.get("refresh", language)) }
        }
        // Sits outside the when below, so it shows whether or not a run has loaded.
        PendingEmergencyNotice()
        // Also outside the when, so success messages and operation errors still show on the
        // loading and no-run views.
        ActiveRunMessages(state, language, onDismiss = model::clearOperationMessage)

        // The spinner appears only while there is no run and a load is running or none has
        // finished. Once a run is present, a refresh keeps showing it. For example, run present
        // and isLoading true leads to the else branch.
        when {
            run == null && (state.isLoading || !state.hasLoaded) -> Box(Modifier.fillMaxSize()) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            // Loading has finished with no run: a load error is shown if there is one, along with
            // a retry.
            run == null -> Column(
                modifier = Modifier.fillMaxWidth().padding(AppSpacing.Lg),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
            ) {
                // The load error takes precedence over the plain "no active run" text.
                Text(
                    text = state.error?.let { activeRunErrorText(it, language) }
                        ?: if (arabic) "لا توجد رحلة نشطة الآن." else "There is no active run now.",
                )
                AppButton(text = Strings.get("retry", language), onClick = refresh, variant = AppButtonVariant.Outline)
            }
            else -> {
                // Gets the permission request from the device effects; the status line shows its
                // button only when permission is required.
                ActiveRunStatusLine(state, run, language, onAllowLocation = requestLocationPermission)
                // A resubmit request opens the Resubmit dialog with the item it was raised for.
                ActiveRunSyncProblems(state, run, language, model, onResubmit = { dialog = ActiveRunDialog.Resubmit(it) })
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.Lg),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
                ) {
                    // The two chips only switch the local mode; the pager's page and the map
                    // selection are kept across switches.
                    FilterChip(
                        selected = mode == ActiveRunExperienceMode.Students,
                        onClick = { mode = ActiveRunExperienceMode.Students },
                        label = { Text(Strings.get("students", language)) },
                    )
                    FilterChip(
                        selected = mode == ActiveRunExperienceMode.Map,
                        onClick = { mode = ActiveRunExperienceMode.Map },
                        label = { Text(if (arabic) "الخريطة" else "Map") },
                    )
                }
                // weight(1f) gives the list or map the space left between the chips and the bottom
                // buttons, so the buttons stay on screen.
                Box(Modifier.weight(1f)) {
                    when (mode) {
                        // An eventId that is not exactly Boarded's enum name is recorded as a
                        // drop-off (boarding = false). The fix is read when the button is tapped.
                        // A missing fix sends null coordinates. Accuracy is sent only when the
                        // Location reports one, because Location returns 0 when it has none, and
                        // that 0 would look like a perfect fix.
                        ActiveRunExperienceMode.Students -> ActiveRunStudentPages(
                            run = run,
                            state = state,
                            language = language,
                            onRecord = { studentId, eventId ->
                                val fix = lastFix
                                model.record(
                                    studentId = studentId,
                                    boarding = eventId == ManualStudentEventType.Boarded.name,
                                    latitude = fix?.latitude,
                                    longitude = fix?.longitude,
                                    accuracyMeters = fix?.takeIf { it.hasAccuracy() }?.accuracy?.toDouble(),
                                )
                            },
                            onConfirmExit = { dialog = ActiveRunDialog.ConfirmExit(it) },
                            onRetry = remember(model) { RetryActiveRunAction(model) },
                            onSelectOnMap = {
                                selectedStudentId = it
                                mode = ActiveRunExperienceMode.Map
                            },
                        )
                        // Points are recomputed only when the run value changes, not on every
                        // state update, such as a message or a location status change.
                        ActiveRunExperienceMode.Map -> ActiveRunMap(
                            points = remember(run) { activeRunMapPoints(run) },
                            selectedStudentId = selectedStudentId,
                            state = state,
                            language = language,
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(AppSpacing.Lg),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
                ) {
                    // Asks the model to refresh the manual student candidates, then opens the
                    // dialog straight away; the dialog reads the candidates from state.
                    AppButton(
                        text = if (arabic) "طالب غير متوقع" else "Unexpected student",
                        onClick = {
                            model.refreshManualStudentCandidates()
                            dialog = ActiveRunDialog.UnexpectedStudent
                        },
                        modifier = Modifier.weight(1f),
                        variant = AppButtonVariant.Outline,
                    )
                    AppButton(
                        text = if (arabic) "إشعار تأخير" else "Delay notice",
                        onClick = { dialog = ActiveRunDialog.DelayNotice },
                        modifier = Modifier.weight(1f),
                        variant = AppButtonVariant.Outline,
                    )
                }
                // The button only opens the Complete dialog; the completion itself is carried out
                // from that dialog.
                ActiveRunCompletionBar(state, language, model, onComplete = { dialog = ActiveRunDialog.Complete })
            }
        }
    }

    // Drawn outside the Column, so a dialog overlays whichever branch is showing, including the
    // no-run view.
    ActiveRunDialogs(
        dialog = dialog,
        state = state,
        language = language,
        model = model,
        lastFix = { lastFix },
        onClose = { dialog = null },
    )
    // The exit-location alert opens by itself when the view model raises it.
    state.exitLocationAlert?.let { ExitLocationAlertDialog(it, state, language, model) }
}

/** The success message (a key the view model writes) or the operation error, with a close button. */
@Composable
private fun ActiveRunMessages(state: ActiveRunUiState, language: AppLanguage, onDismiss: () -> Unit) {
    // Both texts are resolved first; when both are null the row is skipped entirely, and when both
    // are present they are stacked and closed by the one button.
    val success = state.successMessage?.let { activeRunMessageText(it, language) }
    val error = state.operationError?.let { activeRunErrorText(it, language) }
    if (success == null && error == null) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.Lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            success?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        // One Close button hands dismissal to onDismiss, which the screen wires to the model's
        // clearOperationMessage.
        TextButton(onClick = onDismiss) { Text(if (language == AppLanguage.ARABIC) "إغلاق" else "Close") }
    }
}

/** Counts, location tracking and events waiting to sync. */
@Composable
private fun ActiveRunStatusLine(
    state: ActiveRunUiState,
    run: ActiveTransportRunDetails,
    language: AppLanguage,
    onAllowLocation: () -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.Lg, vertical = AppSpacing.Xs),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Xs),
    ) {
        // The vehicle line appears only when the run carries a display name.
        run.vehicleDisplayName?.let { Text("${Strings.get("vehicle", language)}: $it") }
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm), verticalAlignment = Alignment.CenterVertically) {
            Text(activeRunLocationText(state.locationStatus, language), style = MaterialTheme.typography.bodySmall)
            // The Allow location button appears only for PermissionRequired; every other status is
            // text alone.
            if (state.locationStatus == RunLocationStatus.PermissionRequired) {
                TextButton(onClick = onAllowLocation) { Text(if (arabic) "السماح بالموقع" else "Allow location") }
            }
        }
        // The badge is hidden at zero, so it shows only while manual events are still queued.
        if (state.pendingManualEventCount > 0) {
            AppStatusBadge(
                text = if (arabic) "${state.pendingManualEventCount} بانتظار المزامنة" else "${state.pendingManualEventCount} waiting to sync",
                tone = AppStatusTone.Info,
            )
        }
        // A route snapshot error appears here, under the tracking status, separate from the
        // operation error row.
        state.routeSnapshotError?.let { Text(activeRunErrorText(it, language), color = MaterialTheme.colorScheme.error) }
    }
}

/** The four pages of students: waiting, on board, dropped off and exceptions. */
@Composable
private fun ActiveRunStudentPages(
    run: ActiveTransportRunDetails,
    state: ActiveRunUiState,
    language: AppLanguage,
    onRecord: (studentId: String, eventId: String) -> Unit,
    onConfirmExit: (studentId: String) -> Unit,
    onRetry: (studentId: String) -> Unit,
    onSelectOnMap: (studentId: String) -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    // A null student list gives four empty pages, each with a count of 0.
    val students = run.students.orEmpty()
    // Each student lands on at most one of these three pages, by state. The pager below maps page
    // index to ActiveTransportRunStudentState.entries[page], so the enum's first three entries
    // must be NotSeen, OnBoard and DroppedOff, in that order.
    val pages = listOf(
        ActiveTransportRunStudentState.NotSeen,
        ActiveTransportRunStudentState.OnBoard,
        ActiveTransportRunStudentState.DroppedOff,
    ).map { pageState -> students.filter { it.state == pageState } }
    // Filtered independently of state, so an exception student also appears on their state's page.
    val exceptions = students.filter { it.isActiveRunException() }
    val titles = listOf(
        if (arabic) "بالانتظار" else "Waiting",
        if (arabic) "في الحافلة" else "On board",
        if (arabic) "نزلوا" else "Dropped off",
        if (arabic) "استثناءات" else "Exceptions",
    )
    // Three page sizes followed by the exception count, in the same order as titles. For example,
    // 5 waiting, 3 on board, none dropped off and 1 exception gives [5, 3, 0, 1], and the first
    // tab reads "Waiting (5)".
    val counts = pages.map { it.size } + exceptions.size
    // The page count is fixed at 4 and must match the sizes of titles and counts, which are
    // indexed by page.
    val pagerState = rememberPagerState { 4 }
    // The scope belongs to this composition, so a tab scroll in progress is cancelled if the pager
    // leaves the screen.
    val scope = rememberCoroutineScope()
    Column {
        ScrollableTabRow(selectedTabIndex = pagerState.currentPage, edgePadding = AppSpacing.Lg) {
            titles.forEachIndexed { index, title ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = {
                        scope.launch {
                            // titles has four entries, so index is 0 to 3 and else only ever
                            // covers the exceptions page.
                            when (index) {
                                0 -> scrollPagerToPage0(pagerState)
                                1 -> scrollPagerToPage1(pagerState)
                                2 -> scrollPagerToPage2(pagerState)
                                else -> scrollPagerToPage3(pagerState)
                            }
                        }
                    },
                    text = { Text("$title (${counts[index]})") },
                )
            }
        }
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(AppSpacing.Lg),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
            ) {
                // Pages 0 to 2 list students by state, with record, exit, retry and map actions;
                // page 3 lists exceptions with only the map action.
                if (page < 3) {
                    val items = pages[page]
                    // The pending and retryable id sets come from state, so they refresh on each
                    // recomposition without rebuilding the page lists.
                    val content = StudentStateItemContent(
                        items = items,
                        language = language,
                        pendingIds = state.pendingStudentIds,
                        retryableIds = state.retryableStudentIds,
                        state = ActiveTransportRunStudentState.entries[page],
                        onRecord = onRecord,
                        onConfirmExit = onConfirmExit,
                        onRetry = onRetry,
                        onSelectOnMap = onSelectOnMap,
                    )
                    // Keys come from studentId, and LazyColumn rejects duplicate keys, so a
                    // student id must appear at most once in a page.
                    items(
                        count = items.size,
                        key = StudentStateKeyFunction({ (it as ActiveTransportRunStudentDetails).studentId }, items),
                        contentType = StudentStateContentTypeFunction(StudentStateNoContentType, items),
                    ) { index -> content(this, index) }
                } else {
                    // Uses the same studentId keys, so the exceptions list also relies on each
                    // student appearing once.
                    val content = RunExceptionsItemContent(exceptions, onSelectOnMap, language)
                    items(
                        count = exceptions.size,
                        key = RunExceptionsKeyFunction({ (it as ActiveTransportRunStudentDetails).studentId }, exceptions),
                        contentType = RunExceptionsContentTypeFunction(RunExceptionsNoContentType, exceptions),
                    ) { index -> content(this, index) }
                }
            }
        }
    }
}

/**
 * An exception as the completion summary counts it (activeRunExceptionCount), or a drop-off away
 * from the planned stop, which the exception card warns about.
 */
private fun ActiveTransportRunStudentDetails.isActiveRunException(): Boolean =
    activeRunExceptionCount(listOf(this)) == 1 || exitLocationAssessment?.isOutsidePlannedStop == true

/** The run's stops as map points; a stop whose students have all left the bus is Completed. */
internal fun activeRunMapPoints(run: ActiveTransportRunDetails): List<RouteMapPoint> =
    runMapPoints(run.stops.orEmpty(), run.students.orEmpty().associate { it.studentId to it.state })

/** Stops as map points in sequence; with no student states every stop is Ready. */
internal fun runMapPoints(
    stops: List<TransportRunStopSnapshot>,
    states: Map<String, ActiveTransportRunStudentState> = emptyMap(),
): List<RouteMapPoint> {
    // Sorted by sequence first, so the points come out in route order whatever order the stops
    // arrive in. A stop is Completed only if it has students and every one of them maps to
    // DroppedOff. A stop with no students, or with any student missing from states, stays Ready.
    // For example, with A dropped off and B on board the stop is Ready; once both are dropped off
    // it is Completed. A missing label becomes "#" plus the sequence, such as "#3".
    return stops.sortedBy { it.sequence }.map { stop ->
        val stopStudents = stop.students.orEmpty()
        // Each student name falls back to the student id when there is no display name.
        RouteMapPoint(
            id = stop.plannedStopId,
            sequence = stop.sequence,
            kind = stop.kind,
            label = stop.label ?: "#${stop.sequence}",
            latitude = stop.latitude,
            longitude = stop.longitude,
            studentNames = stopStudents.map { it.studentDisplayName ?: it.studentId },
            state = if (stopStudents.isNotEmpty() && stopStudents.all { states[it.studentId] == ActiveTransportRunStudentState.DroppedOff }) {
                RouteMapPointState.Completed
            } else {
                RouteMapPointState.Ready
            },
        )
    }
}

/** Complete button, the requirements check in progress, and its error with retry and cancel. */
@Composable
private fun ActiveRunCompletionBar(
    state: ActiveRunUiState,
    language: AppLanguage,
    model: ActiveTransportRunViewModel,
    onComplete: () -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = AppSpacing.Lg, end = AppSpacing.Lg, bottom = AppSpacing.Lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
    ) {
        // Shown only while the completion requirements check has failed; retry runs the check
        // again and cancel abandons this completion attempt.
        state.completionRequirementsError?.let { error ->
            Text(activeRunErrorText(error, language), color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
                AppButton(
                    text = Strings.get("retry", language),
                    onClick = remember(model) { RetryCompletionRequirementsAction(model) },
                    variant = AppButtonVariant.Outline,
                )
                AppButton(
                    text = Strings.get("cancel", language),
                    onClick = remember(model) { CancelCompletionAttemptAction(model) },
                    variant = AppButtonVariant.Ghost,
                )
            }
        }
        // A pending vehicle QR scan counts as busy along with the check and the completion, so
        // completion cannot be started twice while one is in progress.
        val busy = state.isCheckingCompletionRequirements || state.isCompleting || state.vehicleQrScanRequest != null
        // Enabled only when online and not busy. The spinner shows only for the check or the
        // completion, so a pending QR scan disables the button without a spinner.
        AppButton(
            text = if (arabic) "إنهاء الرحلة" else "Complete run",
            onClick = onComplete,
            modifier = Modifier.fillMaxWidth(),
            variant = AppButtonVariant.Destructive,
            enabled = state.isOnline && !busy,
            isLoading = state.isCheckingCompletionRequirements || state.isCompleting,
        )
    }
}

/** Text for a message key the view model writes to successMessage. */
internal fun activeRunMessageText(key: String, language: AppLanguage): String {
    val arabic = language == AppLanguage.ARABIC
    // An unknown key falls through and is shown as the raw key.
    return when (key) {
        "boarded" -> if (arabic) "تم تسجيل صعود الطالب." else "Boarding recorded."
        "exited" -> if (arabic) "تم تسجيل نزول الطالب." else "Drop-off recorded."
        "completed" -> if (arabic) "تم إنهاء الرحلة." else "The run is completed."
        "server_state_adopted" -> if (arabic) "تم اعتماد حالة الخادم." else "The server's state was adopted."
        "exit_explanation_queued" -> if (arabic) {
            "حُفظ التوضيح وسيُرسل عند عودة الاتصال."
        } else {
            "The explanation is saved and will be sent when the connection returns."
        }
        "exit_explanation_saved" -> if (arabic) "تم حفظ التوضيح." else "The explanation was saved."
        else -> key
    }
}

/** The error's own message when it has one, else the generic text for its kind. */
internal fun activeRunErrorText(error: TransportRunError, language: AppLanguage): String =
    error.displayMessage ?: error.serverMessage ?: Strings.get(
        when (error.kind) {
            // displayMessage is preferred over serverMessage; only when both are null is the
            // generic text chosen by kind.
            TransportRunErrorKind.Offline -> "offline"
            TransportRunErrorKind.Network -> "network_error"
            TransportRunErrorKind.Server -> "server_error"
            TransportRunErrorKind.Forbidden -> "forbidden_error"
            TransportRunErrorKind.SessionExpired -> "session_expired"
            TransportRunErrorKind.Conflict -> "conflict_error"
            TransportRunErrorKind.NotFound -> "not_found_error"
            TransportRunErrorKind.BadRequest -> "bad_request_error"
            // Sync and Unknown share the same generic text.
            TransportRunErrorKind.Sync, TransportRunErrorKind.Unknown -> "unknown_error"
        },
        language,
    )

/**
 * The when has no else, so adding a RunLocationStatus fails to compile until it has a text here.
 */
private fun activeRunLocationText(status: RunLocationStatus, language: AppLanguage): String {
    val arabic = language == AppLanguage.ARABIC
    return when (status) {
        RunLocationStatus.Inactive -> if (arabic) "تتبع الموقع متوقف" else "Location tracking is off"
        RunLocationStatus.PermissionRequired -> if (arabic) "يلزم إذن الموقع" else "Location permission is needed"
        RunLocationStatus.Live -> if (arabic) "الموقع يُرسل مباشرة" else "Location is shared live"
        RunLocationStatus.PendingSync -> if (arabic) "مواقع بانتظار الإرسال" else "Locations are waiting to be sent"
        RunLocationStatus.SendFailed -> if (arabic) "تعذر إرسال الموقع" else "The location could not be sent"
        RunLocationStatus.ProviderUnavailable -> if (arabic) "الموقع غير متاح على هذا الجهاز" else "Location is unavailable on this device"
        RunLocationStatus.Stale -> if (arabic) "آخر موقع قديم" else "The last location is old"
    }
}
