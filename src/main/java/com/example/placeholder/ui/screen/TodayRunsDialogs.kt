/*
 * Builds the start-confirmation dialog, the stop list it embeds, and the summary dialog for the
 * today list. The start dialog reads everything from TodayRunsUiState. It shows assigned details
 * only when they belong to this run; otherwise it shows a spinner while this run's details load,
 * or the details error. Confirm is gated on the starting flag, any active run, and the reason
 * rule. The stop list joins each stop's students with the run-wide student list by studentId to
 * fill in missing names and absences. The summary dialog only formats fields already on the
 * TransportRunSummary row.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.placeholder.data.models.AssignedTransportRunDetails
import com.example.placeholder.data.models.PlannedStopKind
import com.example.placeholder.data.models.StudentTransportAbsenceIndicator
import com.example.placeholder.data.models.StudentTransportAbsenceScope
import com.example.placeholder.data.models.TransportDirection
import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings
import com.example.placeholder.utils.transportRunTimeText
import com.example.placeholder.viewmodel.TodayRunsUiState

/**
 * Confirmation before a run starts, with its assigned details as showAssignedDetails loaded them.
 * A start outside the run's window needs a reason: confirm stays disabled until one is typed.
 */
@Composable
internal fun TodayRunsStartDialog(
    run: TransportRunSummary,
    state: TodayRunsUiState,
    language: AppLanguage,
    startReason: MutableState<String>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    // The reason becomes required either from the list row's flag or from
    // state.startReasonRequestedRunId matching this run; the second lets the requirement switch on
    // while the dialog is already open.
    val reasonRequired = run.startExceptionReasonRequired || state.startReasonRequestedRunId == run.id
    // Only this run's start counts here; another run starting does not disable this dialog's
    // confirm.
    val starting = state.startingRunId == run.id
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(run.title ?: run.plannedRouteName ?: Strings.get("route_unnamed", language)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
            ) {
                Text(if (arabic) "هل تريد بدء هذه الرحلة؟" else "Start this run?")
                // Details left over from a different run are ignored, so opening a second run's
                // dialog never shows the first run's stops.
                val details = state.assignedDetails?.takeIf { it.run.transportRunId == run.id }
                when {
                    // Order matters: loaded details win over the spinner, and the error shows only
                    // when there are no details and this run is not loading. With none of the
                    // three, nothing is drawn here.
                    details != null -> TodayRunsAssignedStops(details, language)
                    state.loadingAssignedRunId == run.id -> CircularProgressIndicator()
                    state.assignedDetailsError != null -> Text(
                        activeRunErrorText(state.assignedDetailsError, language),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // The field writes straight into the shared startReason, so the text survives
                // recomposition and is what onConfirm in the screen sends.
                if (reasonRequired) {
                    Text(
                        if (arabic) "الرحلة خارج نافذة البدء المحددة، يلزم ذكر السبب." else "This run is outside its start window; a reason is required.",
                        color = MaterialTheme.colorScheme.error,
                    )
                    OutlinedTextField(
                        value = startReason.value,
                        onValueChange = { startReason.value = it },
                        label = { Text(if (arabic) "سبب البدء" else "Start reason") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // An active run blocks any new start; the confirm button below checks the same
                // state.activeRun condition.
                if (state.activeRun != null) {
                    Text(if (arabic) "أنهِ الرحلة النشطة أولًا." else "Finish the active run first.", color = MaterialTheme.colorScheme.error)
                }
                // The reason-required error code is filtered out because the reason prompt above
                // already covers that case; any other error is shown.
                state.error?.takeIf { it.errorCode != "TransportRun.StartExceptionReasonRequired" }?.let {
                    Text(activeRunErrorText(it, language), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = !starting && state.activeRun == null && (!reasonRequired || startReason.value.isNotBlank()),
            ) { Text(if (starting) (if (arabic) "جارٍ البدء…" else "Starting…") else if (arabic) "بدء الرحلة" else "Start run") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(Strings.get("cancel", language)) }
        },
    )
}

/** The run's stops in order, each with its students and their absences. */
@Composable
internal fun TodayRunsAssignedStops(details: AssignedTransportRunDetails, language: AppLanguage) {
    // These lookups come from the run-wide student list keyed by studentId; with duplicate ids,
    // associate keeps the last entry.
    val arabic = language == AppLanguage.ARABIC
    val names = details.students.associate { it.studentId to it.studentDisplayName }
    val absences = details.students.associate { it.studentId to it.transportAbsence }
    // The absence figure is the run's excusedStudentCount, not a count of the per-student absences
    // listed below.
    Text(
        "${Strings.get("student_count", language)}: ${details.run.expectedStudentCount} · " +
            (if (arabic) "الغياب" else "Absences") + ": ${details.run.excusedStudentCount}",
        style = MaterialTheme.typography.bodySmall,
    )
    // Each change reason line appears only when that reason is non-null.
    details.scheduleAdjustmentReason?.let { Text((if (arabic) "تعديل الموعد: " else "Schedule change: ") + it) }
    details.assignmentChangeReason?.let { Text((if (arabic) "تغيير التكليف: " else "Assignment change: ") + it) }
    Text(Strings.get("stops", language), fontWeight = FontWeight.Bold)
    // An empty stop list shows the no-stops line, and the loop below then draws nothing.
    if (details.stops.isEmpty()) Text(Strings.get("no_stops", language))
    // Stops are sorted by sequence and numbered with that same value, so a gap such as 1 then 3
    // stays visible.
    details.stops.sortedBy { it.sequence }.forEach { stop ->
        Text(
            "${stop.sequence}. " + (stop.label ?: Strings.get(
                if (stop.kind == PlannedStopKind.School) "school_stop" else "student_service_point",
                language,
            )),
            fontWeight = FontWeight.SemiBold,
        )
        // A stop with a null student list shows only its heading.
        stop.students.orEmpty().forEach { student ->
            val absence = student.transportAbsence ?: absences[student.studentId]
            // Absent students get " — " plus the absence text appended and are drawn in the error
            // colour.
            Text(
                text = "• " + (student.studentDisplayName ?: names[student.studentId] ?: Strings.get("unnamed_student", language)) +
                    (absence?.let { " — " + absenceText(it, language) } ?: ""),
                modifier = Modifier.padding(start = AppSpacing.Md),
                color = if (absence != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Builds a short absence phrase from the scope and adds the reason in parentheses when present;
 * for example, WholeDay with reason "sick" in English gives "absent all day (sick)".
 */
private fun absenceText(absence: StudentTransportAbsenceIndicator, language: AppLanguage): String {
    val arabic = language == AppLanguage.ARABIC
    // This when is an expression with no else, so it must cover every scope; a new scope will not
    // compile until it is added here.
    val scope = when (absence.scope) {
        StudentTransportAbsenceScope.ToSchool -> if (arabic) "غائب عن الذهاب" else "absent to school"
        StudentTransportAbsenceScope.FromSchool -> if (arabic) "غائب عن العودة" else "absent from school"
        StudentTransportAbsenceScope.WholeDay -> if (arabic) "غائب طوال اليوم" else "absent all day"
    }
    return scope + (absence.reason?.let { " ($it)" } ?: "")
}

/** A run's summary from the list row: times, window, vehicle, driver and counts. */
@Composable
internal fun TodayRunsSummaryDialog(run: TransportRunSummary, language: AppLanguage, onDismiss: () -> Unit) {
    val arabic = language == AppLanguage.ARABIC
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(run.title ?: run.plannedRouteName ?: Strings.get("route_unnamed", language)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.Xs)) {
                // listOfNotNull drops each of the three optional reason pairs whose reason is
                // null, while the fixed pairs always appear; the start window reads as earliest –
                // latest start time.
                val lines = listOfNotNull(
                    Strings.get("direction", language) to Strings.get(if (run.direction == TransportDirection.ToSchool) "outbound" else "return", language),
                    Strings.get("departure", language) to transportRunTimeText(run.effectiveStartAtUtc),
                    (if (arabic) "نافذة البدء" else "Start window") to
                        "${transportRunTimeText(run.earliestStartAtUtc)} – ${transportRunTimeText(run.latestStartAtUtc)}",
                    Strings.get("vehicle", language) to (run.vehicleDisplayName ?: Strings.get("not_assigned", language)),
                    Strings.get("driver", language) to (run.driverDisplayName ?: Strings.get("not_assigned", language)),
                    Strings.get("stop_count", language) to run.stopCount.toString(),
                    Strings.get("student_count", language) to run.expectedStudentCount.toString(),
                    (if (arabic) "الغياب" else "Absences") to run.excusedStudentCount.toString(),
                    run.scheduleAdjustmentReason?.let { (if (arabic) "تعديل الموعد" else "Schedule change") to it },
                    run.vehicleChangeReason?.let { (if (arabic) "تغيير المركبة" else "Vehicle change") to it },
                    run.assignmentChangeReason?.let { (if (arabic) "تغيير التكليف" else "Assignment change") to it },
                )
                // Each pair is destructured and printed as "label: value" on its own line.
                lines.forEach { (label, value) -> Text("$label: $value") }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(if (arabic) "إغلاق" else "Close") }
        },
    )
}
