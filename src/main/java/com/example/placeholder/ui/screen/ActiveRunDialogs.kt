/*
 * Builds the dialogs and inline panels of the active transport run screen, and passes every user
 * decision to ActiveTransportRunViewModel. ActiveRunDialogs opens the one dialog that matches the
 * ActiveRunDialog value the screen holds, and several dialogs share ReasonDialog for their
 * free-text reason. Errors and busy flags come from the ActiveRunUiState passed in.
 * UnexpectedStudentDialog and CompleteRunDialog instead read model.state.value right after calling
 * the model, and close only when that call left no operationError. lastFix supplies the latest
 * location for drop-offs recorded here.
 */
package com.example.placeholder.ui.screen

import android.location.Location
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.ManualStudentCandidate
import com.example.placeholder.data.models.ManualStudentEventType
import com.example.placeholder.data.models.decodedPolylineSegments
import com.example.placeholder.ui.components.map.RouteMapPoint
import com.example.placeholder.ui.components.map.RouteMapPointState
import com.example.placeholder.ui.components.map.RouteMapView
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings
import com.example.placeholder.viewmodel.ActiveRunUiState
import com.example.placeholder.viewmodel.ActiveTransportRunViewModel
import com.example.placeholder.viewmodel.ExitLocationAlert
import com.example.placeholder.viewmodel.ManualEventSyncProblem
import com.example.placeholder.viewmodel.ManualEventSyncProblemKind

/** The dialog the active-run screen has open. */
internal sealed class ActiveRunDialog {
    /**
     * Carries the id of the student whose drop-off is being confirmed.
     */
    data class ConfirmExit(val studentId: String) : ActiveRunDialog()
    data object UnexpectedStudent : ActiveRunDialog()
    data object DelayNotice : ActiveRunDialog()
    data object Complete : ActiveRunDialog()
    /**
     * Carries the sync problem whose event is resubmitted with a reason.
     */
    data class Resubmit(val problem: ManualEventSyncProblem) : ActiveRunDialog()
}

/**
 * No dialog is drawn while state.run is null, even when one is requested.
 */
@Composable
internal fun ActiveRunDialogs(
    dialog: ActiveRunDialog?,
    state: ActiveRunUiState,
    language: AppLanguage,
    model: ActiveTransportRunViewModel,
    lastFix: () -> Location?,
    onClose: () -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    val run = state.run ?: return
    // ConfirmExit records a drop-off (boarding = false) at the last fix. The position is null when
    // there is no fix yet, and accuracy is null when the fix has none. The dialog closes right
    // after the call, whatever its outcome.
    when (dialog) {
        null -> Unit
        is ActiveRunDialog.ConfirmExit -> AlertDialog(
            onDismissRequest = onClose,
            title = { Text(if (arabic) "تأكيد النزول" else "Confirm drop-off") },
            text = {
                Text(
                    if (arabic) "تسجيل نزول ${studentName(run, dialog.studentId, language)} الآن؟"
                    else "Record that ${studentName(run, dialog.studentId, language)} left the bus now?",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val fix = lastFix()
                    model.record(
                        studentId = dialog.studentId,
                        boarding = false,
                        latitude = fix?.latitude,
                        longitude = fix?.longitude,
                        accuracyMeters = fix?.takeIf { it.hasAccuracy() }?.accuracy?.toDouble(),
                    )
                    onClose()
                }) { Text(Strings.get("confirm", language)) }
            },
            dismissButton = { TextButton(onClick = onClose) { Text(Strings.get("cancel", language)) } },
        )
        ActiveRunDialog.UnexpectedStudent -> UnexpectedStudentDialog(state, language, model, onClose)
        ActiveRunDialog.DelayNotice -> DelayNoticeDialog(state, language, model, onClose)
        // Only the completion dialog is given the run itself; the other two read what they need
        // from state.
        ActiveRunDialog.Complete -> CompleteRunDialog(run, state, language, model, onClose)
        is ActiveRunDialog.Resubmit -> ReasonDialog(
            title = if (arabic) "إعادة الإرسال مع سبب استثناء" else "Resubmit with an exception reason",
            message = "${studentName(run, dialog.problem.studentId, language)}: ${dialog.problem.message}",
            language = language,
            error = null,
            onConfirm = { reason ->
                model.resubmitWithExceptionReason(dialog.problem.clientEventId, dialog.problem.studentId, reason)
                onClose()
            },
            onClose = onClose,
        )
    }
}

/** Candidates not on the run; choosing one asks for the reason, then boards the student. */
@Composable
private fun UnexpectedStudentDialog(
    state: ActiveRunUiState,
    language: AppLanguage,
    model: ActiveTransportRunViewModel,
    onClose: () -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    var chosen by remember { mutableStateOf<ManualStudentCandidate?>(null) }
    // Once a candidate is chosen, this composable shows the reason dialog instead of the list and
    // returns. Cancelling there calls onClose and so closes the whole flow, not just the reason
    // step. Confirming clears the old message first, so an operationError seen right after
    // boardUnexpectedStudent belongs to this attempt and keeps the dialog open to show it.
    chosen?.let { candidate ->
        ReasonDialog(
            title = if (arabic) "صعود ${candidate.displayName}" else "Board ${candidate.displayName}",
            message = if (arabic) "الطالب غير متوقع في هذه الرحلة؛ سبب الاستثناء مطلوب." else "This student is not expected on this run; an exception reason is required.",
            language = language,
            error = state.operationError?.let { activeRunErrorText(it, language) },
            onConfirm = { reason ->
                model.clearOperationMessage()
                model.boardUnexpectedStudent(candidate, reason)
                if (model.state.value.operationError == null) onClose()
            },
            onClose = onClose,
        )
        return
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (arabic) "طالب غير متوقع" else "Unexpected student") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
                // Tells the user that the candidates come from a list saved on the device.
                if (state.isShowingCachedManualStudentCandidates) {
                    Text(if (arabic) "قائمة محفوظة على الجهاز." else "A list saved on this device.", style = MaterialTheme.typography.bodySmall)
                }
                state.manualStudentCandidatesError?.let { Text(activeRunErrorText(it, language), color = MaterialTheme.colorScheme.error) }
                // When the list is empty, an ellipsis is shown while loading, and the "no other
                // students" text otherwise.
                if (state.manualStudentCandidates.isEmpty()) {
                    Text(
                        if (state.isLoadingManualStudentCandidates) "…"
                        else if (arabic) "لا يوجد طلاب آخرون." else "No other students.",
                    )
                }
                val items = state.manualStudentCandidates
                // Rows are addressed by index. The row content, the key (the studentId) and the
                // content type are each built over the same items list, and picking a row sets
                // chosen.
                val content = ManualStudentItemContent(items, language) { chosen = it }
                // The list is capped at 360dp so that a long candidate list scrolls inside the
                // dialog.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 360.dp),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
                ) {
                    items(
                        count = items.size,
                        key = ManualStudentItemKey({ it.studentId }, items),
                        contentType = ManualStudentItemContentType(ManualStudentNoContentType, items),
                    ) { index -> content(this, index) }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = model::refreshManualStudentCandidates) { Text(Strings.get("refresh", language)) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(Strings.get("cancel", language)) } },
    )
}

/** Minutes (1–1440) and a reason (up to 500 characters); the notice is sent once and its result shown. */
@Composable
private fun DelayNoticeDialog(
    state: ActiveRunUiState,
    language: AppLanguage,
    model: ActiveTransportRunViewModel,
    onClose: () -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    // The inputs are plain remember, so they reset whenever the dialog leaves the composition.
    var minutes by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    val result = state.delayNoticeResult
    // An empty dismiss handler means that tapping outside or pressing back does nothing; only Done
    // or Cancel closes the dialog. A non-null result switches the dialog from the form to the
    // confirmation.
    AlertDialog(
        onDismissRequest = {},
        modifier = TextEntryDialogWidth,
        title = { Text(if (arabic) "إشعار تأخير" else "Delay notice") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
                if (result != null) {
                    Text(
                        if (arabic) "أُرسل إشعار تأخير ${result.delayMinutes} دقيقة إلى ${result.recipientGuardianCount} من أولياء الأمور."
                        else "A ${result.delayMinutes}-minute delay notice was sent to ${result.recipientGuardianCount} guardians.",
                    )
                } else {
                    // Only digits are kept, up to four, so "12a5" becomes "125" and the largest
                    // value is 9999. The 1–1440 bound is not checked here.
                    OutlinedTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = minutes,
                        onValueChange = { value -> minutes = value.filter(Char::isDigit).take(4) },
                        label = { Text(if (arabic) "مدة التأخير (دقائق)" else "Delay (minutes)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    // An edit that would pass 500 characters is dropped whole, not cut, so the
                    // text stays as it was.
                    OutlinedTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = reason,
                        onValueChange = { if (it.length <= 500) reason = it },
                        label = { Text(if (arabic) "السبب" else "Reason") },
                    )
                    state.delayNoticeError?.let { Text(activeRunErrorText(it, language), color = MaterialTheme.colorScheme.error) }
                }
            }
        },
        confirmButton = {
            if (result != null) {
                // Done consumes the result before closing, so the next opening starts on the form.
                TextButton(onClick = {
                    model.consumeDelayNoticeResult()
                    onClose()
                }) { Text(if (arabic) "تم" else "Done") }
            } else {
                // Empty or unparsable minutes are sent as 0. The button stays disabled while a
                // notice is being sent.
                TextButton(
                    onClick = { model.sendDelayNotice(minutes.toIntOrNull() ?: 0, reason) },
                    enabled = !state.isSendingDelayNotice,
                ) { Text(if (arabic) "إرسال" else "Send") }
            }
        },
        dismissButton = {
            if (result == null) {
                // Cancel discards the attempt and then closes. It is hidden once a result exists,
                // and disabled while sending.
                TextButton(
                    onClick = {
                        model.discardDelayNoticeAttempt()
                        onClose()
                    },
                    enabled = !state.isSendingDelayNotice,
                ) { Text(Strings.get("cancel", language)) }
            }
        },
    )
}

/**
 * Completing with students still on board is itself their confirmation, and needs a reason; the
 * view model checks the requirements and may then ask for the vehicle's QR code.
 */
@Composable
private fun CompleteRunDialog(
    run: ActiveTransportRunDetails,
    state: ActiveRunUiState,
    language: AppLanguage,
    model: ActiveTransportRunViewModel,
    onClose: () -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    var reason by remember { mutableStateOf("") }
    // When students are still on board, the dialog asks for a reason and the completion confirms
    // those students.
    val remaining = run.onBoardCount > 0
    // The reason is passed only when students remain, and is null otherwise; a blank reason is
    // still sent. The dialog closes only if the model shows no operationError right after
    // complete().
    AlertDialog(
        onDismissRequest = onClose,
        modifier = TextEntryDialogWidth,
        title = { Text(if (arabic) "إنهاء الرحلة؟" else "Complete the run?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
                if (remaining) {
                    Text(
                        if (arabic) "${run.onBoardCount} من الطلاب ما زالوا في الحافلة. اذكري سبب الإنهاء."
                        else "${run.onBoardCount} students are still on board. Give the reason for completing.",
                    )
                    OutlinedTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = reason,
                        onValueChange = { reason = it },
                        label = { Text(if (arabic) "سبب الإنهاء" else "Completion reason") },
                    )
                }
                state.operationError?.let { Text(activeRunErrorText(it, language), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                model.complete(confirmStudentsRemaining = remaining, completionExceptionReason = reason.takeIf { remaining })
                if (model.state.value.operationError == null) onClose()
            }) { Text(if (arabic) "إنهاء" else "Complete") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(Strings.get("cancel", language)) } },
    )
}

/** A drop-off away from the planned stop (or one that could not be checked): explain it or dismiss. */
@Composable
internal fun ExitLocationAlertDialog(
    alert: ExitLocationAlert,
    state: ActiveRunUiState,
    language: AppLanguage,
    model: ActiveTransportRunViewModel,
) {
    val arabic = language == AppLanguage.ARABIC
    val name = alert.studentDisplayName ?: Strings.get("unnamed_student", language)
    // Remembered on the model, so the same dismiss action is used across recompositions.
    val dismiss = remember(model) { DismissExitLocationAlertAction(model) }
    // An alert that is not outside the planned stop means the location could not be checked, so it
    // shows a notice without a reason field.
    if (!alert.assessment.isOutsidePlannedStop) {
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(if (arabic) "تعذر التحقق من موقع النزول" else "The drop-off location could not be checked") },
            text = { Text(name) },
            confirmButton = { TextButton(onClick = dismiss) { Text(if (arabic) "حسنًا" else "OK") } },
        )
        return
    }
    // toInt truncates toward zero, so 87.9 m is shown as 87.
    val distance = alert.assessment.distanceMeters?.toInt()
    // Save hands the reason to saveExitLocationExplanation and does not close the dialog itself;
    // only Dismiss calls the dismiss action. The save button is disabled while the explanation is
    // saving.
    ReasonDialog(
        title = if (arabic) "نزول بعيد عن المحطة المخططة" else "Drop-off away from planned stop",
        message = if (arabic) "نزل $name على بعد $distance م من المحطة المخططة. اكتبي توضيحًا."
        else "$name left the bus $distance m from the planned stop. Write an explanation.",
        language = language,
        error = state.operationError?.let { activeRunErrorText(it, language) },
        busy = state.isSavingExitExplanation,
        confirmText = if (arabic) "حفظ التوضيح" else "Save explanation",
        dismissText = if (arabic) "تجاهل" else "Dismiss",
        onConfirm = model::saveExitLocationExplanation,
        onClose = dismiss,
    )
}

/**
 * A wrap-content dialog window wider than the platform's preferred dialog width (320dp) is measured
 * twice in every layout pass, first at that width; a text field inside then lays its text out anew
 * each pass, and the dialog never settles. Dialogs with text fields stay within that width.
 */
private val TextEntryDialogWidth = Modifier.widthIn(max = 320.dp)

/** A dialog with one reason field (at most 500 characters). */
@Composable
private fun ReasonDialog(
    title: String,
    message: String,
    language: AppLanguage,
    error: String?,
    onConfirm: (String) -> Unit,
    onClose: () -> Unit,
    busy: Boolean = false,
    confirmText: String = Strings.get("confirm", language),
    dismissText: String = Strings.get("cancel", language),
) {
    // The typed reason belongs to this ReasonDialog instance and is not keyed, so it is kept while
    // the instance stays composed, even if its title changes.
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        modifier = TextEntryDialogWidth,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
                Text(message)
                OutlinedTextField(
                    modifier = Modifier.fillMaxWidth(),
                    value = reason,
                    onValueChange = { if (it.length <= 500) reason = it },
                    label = { Text(if (language == AppLanguage.ARABIC) "السبب" else "Reason") },
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(reason) }, enabled = !busy) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onClose) { Text(dismissText) } },
    )
}

/** Events that need attention: retry, adopt the server's state, or resubmit with a reason. */
@Composable
internal fun ActiveRunSyncProblems(
    state: ActiveRunUiState,
    run: ActiveTransportRunDetails,
    language: AppLanguage,
    model: ActiveTransportRunViewModel,
    onResubmit: (ManualEventSyncProblem) -> Unit,
) {
    val arabic = language == AppLanguage.ARABIC
    // Problems that are only waiting for a connection are hidden; when nothing else is left, the
    // panel draws nothing.
    val problems = state.syncProblems.filter { it.kind != ManualEventSyncProblemKind.WaitingForConnection }
    if (problems.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.Lg, vertical = AppSpacing.Xs),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Xs),
    ) {
        problems.forEach { problem ->
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(AppSpacing.Sm)) {
                    // Every event type other than Boarded is labelled as a drop-off.
                    val action = if (problem.eventType == ManualStudentEventType.Boarded) {
                        if (arabic) "صعود" else "Boarding"
                    } else {
                        if (arabic) "نزول" else "Drop-off"
                    }
                    Text("$action — ${studentName(run, problem.studentId, language)}", fontWeight = FontWeight.SemiBold)
                    Text(problem.message, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.Xs)) {
                        // The three actions are independent, so one problem can show several
                        // buttons at once.
                        if (problem.canRetry) {
                            TextButton(onClick = { model.retry(problem.clientEventId, problem.studentId) }) {
                                Text(Strings.get("retry", language))
                            }
                        }
                        if (problem.kind == ManualEventSyncProblemKind.Rejected) {
                            // Adopting the server state is disabled while that event's id is still
                            // in the set of events being reconciled.
                            TextButton(
                                onClick = { model.adoptServerState(problem.clientEventId, problem.studentId) },
                                enabled = problem.clientEventId !in state.reconcilingClientEventIds,
                            ) { Text(if (arabic) "اعتماد حالة الخادم" else "Use server state") }
                        }
                        if (problem.requiresExceptionReason) {
                            // The problem is handed back to the caller instead of being acted on
                            // here.
                            TextButton(onClick = { onResubmit(problem) }) {
                                Text(if (arabic) "إعادة الإرسال مع سبب" else "Resubmit with reason")
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Map mode: the route on RouteMapView, then the run's stops in order, the selected student's stop marked. */
@Composable
internal fun ActiveRunMap(
    points: List<RouteMapPoint>,
    selectedStudentId: String?,
    state: ActiveRunUiState,
    language: AppLanguage,
) {
    val arabic = language == AppLanguage.ARABIC
    // The selected student is looked up by id, and only their display name is kept for matching
    // against the stops.
    val selectedName = state.run?.students.orEmpty().firstOrNull { it.studentId == selectedStudentId }?.studentDisplayName
    // Decoding runs again only when the road geometry changes, not on every recomposition.
    val routeSegments = remember(state.run?.roadGeometry) { state.run?.roadGeometry?.decodedPolylineSegments().orEmpty() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(AppSpacing.Lg),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm),
    ) {
        // The map is the first list item. It gets a fixed 240dp height because a lazy list gives
        // its items no bounded height.
        item { RouteMapView(points = points, modifier = Modifier.fillMaxWidth().height(240.dp), routeSegments = routeSegments) }
        if (points.isEmpty()) item { Text(Strings.get("no_stops", language)) }
        // Stops are keyed by point id, so their cards keep their identity when the list changes.
        items(points.size, key = { points[it].id }) { index ->
            val point = points[index]
            // A stop is marked when the selected student's display name is among its student
            // names. With no selection or no name, no stop is marked.
            val selected = selectedName != null && selectedName in point.studentNames
            Card(
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(
                    if (selected) 2.dp else 1.dp,
                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                ),
            ) {
                Column(Modifier.padding(AppSpacing.Md)) {
                    Text("${point.sequence}. ${point.label}", fontWeight = FontWeight.SemiBold)
                    if (point.studentNames.isNotEmpty()) Text(point.studentNames.joinToString(if (arabic) "، " else ", "))
                    if (point.state == RouteMapPointState.Completed) {
                        Text(if (arabic) "نزل جميع طلابها" else "All students dropped off", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Falls back to the unnamed-student text when the run has no student with that id or the student
 * has no display name.
 */
private fun studentName(run: ActiveTransportRunDetails, studentId: String, language: AppLanguage): String =
    run.students.orEmpty().firstOrNull { it.studentId == studentId }?.studentDisplayName
        ?: Strings.get("unnamed_student", language)
