/*
 * Lays out one run in the today list and wires up its buttons. It reads the screen's current UI
 * state through stateDelegate to tell whether this run is the active one or is starting. It hands
 * the shared startReason, runAwaitingStartConfirmation and summaryRun holders to remembered action
 * objects, so the screen's dialogs are opened from here. The main action is chosen in priority
 * order: open if active, else start if neither completed nor cancelled, else nothing. Route and
 * summary are offered for every run.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.example.placeholder.data.models.TransportDirection
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.ui.components.button.AppButton
import com.example.placeholder.ui.components.button.AppButtonVariant
import com.example.placeholder.ui.components.status.AppStatusBadge
import com.example.placeholder.ui.components.status.AppStatusTone
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings
import com.example.placeholder.utils.transportRunTimeText
import com.example.placeholder.viewmodel.TodayRunsUiState
import com.example.placeholder.viewmodel.TodayRunsViewModel

/**
 * Body of one today's-run card: name, direction, start time and counts, then the actions. An
 * active run offers only to open it; a completed run only its route and summary.
 */
@Composable
fun TodayRunCardContent(
    run: TransportRunSummary,
    language: AppLanguage,
    isException: Boolean,
    onActiveRun: () -> Unit,
    startReason: MutableState<String>,
    viewModel: TodayRunsViewModel,
    stateDelegate: State<TodayRunsUiState>,
    runCompleted: Boolean,
    onShowRoute: (String, String) -> Unit,
    runAwaitingStartConfirmation: MutableState<TransportRunSummary?>,
    summaryRun: MutableState<TransportRunSummary?>,
) {
    val arabic = language == AppLanguage.ARABIC
    // Reading value here subscribes this composable to the screen state, so the open/start choice
    // and the start spinner recompose when the view model's state changes.
    val state = stateDelegate.value
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppSpacing.Lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
    ) {
        // The title falls back to the planned route name, then to the localized unnamed-route
        // label.
        Text(
            text = run.title ?: run.plannedRouteName ?: Strings.get("route_unnamed", language),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // Any direction other than ToSchool is labelled as a return run; the pieces are joined
        // with " · ", and expectedStudentCount follows the student-count label.
        Text(
            text = Strings.get(if (run.direction == TransportDirection.ToSchool) "outbound" else "return", language) +
                " · " + transportRunTimeText(run.effectiveStartAtUtc) +
                " · " + Strings.get("student_count", language) + " " + run.expectedStudentCount,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The badges are independent, so a run can show several at once, for example Exceptional
        // together with Active.
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
            if (isException) AppStatusBadge(if (arabic) "استثنائية" else "Exceptional", AppStatusTone.Warning)
            if (runCompleted) AppStatusBadge(if (arabic) "مكتملة" else "Completed", AppStatusTone.Success)
            if (run.status == TransportRunStatus.Active) AppStatusBadge(if (arabic) "نشطة" else "Active", AppStatusTone.Info)
        }
        when {
            // A run counts as active either by its own status or by matching state.activeRun's id,
            // so a row whose status is not Active still offers Open once it is the state's active
            // run.
            run.status == TransportRunStatus.Active || state.activeRun?.transportRunId == run.id ->
                AppButton(text = if (arabic) "فتح الرحلة النشطة" else "Open active run", onClick = onActiveRun)
            // Completed and cancelled runs fall through with no main button. The handler is
            // remembered per run, so recompositions with an equal run reuse the same action
            // object. The spinner shows only on the card whose id matches startingRunId.
            !runCompleted && run.status != TransportRunStatus.Cancelled -> AppButton(
                text = if (arabic) "بدء الرحلة" else "Start run",
                onClick = remember(run) { StartRunAction(run, viewModel, startReason, runAwaitingStartConfirmation) },
                isLoading = state.startingRunId == run.id,
            )
        }
        // Route and summary are shown regardless of run status and split the row equally through
        // weight(1f).
        Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
            AppButton(
                text = if (arabic) "المسار" else "Route",
                onClick = remember(run) { ShowRouteAction(onShowRoute, run) },
                modifier = Modifier.weight(1f),
                variant = AppButtonVariant.Outline,
            )
            // Keying remember on run rebuilds the action when the run changes, so the summary is
            // never taken from a stale run object.
            AppButton(
                text = if (arabic) "الملخص" else "Summary",
                onClick = remember(run) { SummaryRunAction(run, summaryRun) },
                modifier = Modifier.weight(1f),
                variant = AppButtonVariant.Ghost,
            )
        }
    }
}
