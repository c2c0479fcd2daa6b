/*
 * Renders an emergency control driven by the shared emergency view model. The panel mirrors the
 * model's state flow and reports two things back to it: screen visibility and network status. It
 * also turns a sustained single-pointer press into beginHold and cancelHold calls. The model
 * decides when holding is possible, tracks progress and raises a confirmation step, whose dialog
 * buttons route to confirmEmergency or cancelEmergencyConfirmation. A separate notice reads the
 * same state to surface a pending or failed report with a retry action, and the panel's layout is
 * forced right-to-left.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.placeholder.settings.SharedAppSettings
import com.example.placeholder.sharedui.LocalNetworkConnected

@Composable
fun EmergencyPanel() {
    val model = SharedAppSettings.emergencyViewModel
    val state by model.state.collectAsStateWithLifecycle()
    val online = LocalNetworkConnected.current
    val owner = LocalLifecycleOwner.current
    val lifecycle = owner.lifecycle

    // Reports true only while the lifecycle is at least RESUMED, so a screen that is STARTED but
    // paused counts as hidden.
    fun updateVisibility() {
        val visible = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        model.setSettingsVisible(visible)
    }

    fun createEffect(scope: DisposableEffectScope): DisposableEffectResult {
        // The observer ignores which event fired and re-reads currentState, so every lifecycle
        // transition resyncs the flag.
        val observer = LifecycleEventObserver { _, _ -> updateVisibility() }
        lifecycle.addObserver(observer)
        // Syncs the flag immediately on entering composition rather than waiting for an event to
        // arrive.
        updateVisibility()
        return scope.onDispose {
            lifecycle.removeObserver(observer)
            // Clearing the flag on dispose means leaving composition never leaves the model
            // believing the settings are still visible.
            model.setSettingsVisible(false)
        }
    }

    // Keyed on model and lifecycle: if either changes, the old observer is removed and visibility
    // set to false before a new observer is registered.
    DisposableEffect(model, lifecycle) { createEffect(this) }
    // Runs on first composition and again whenever the connectivity value changes, forwarding it
    // to the model.
    LaunchedEffect(online) { model.setOnline(online) }
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The message turns to the error colour when a report is pending or an error code is
            // set; otherwise it uses onSurface.
            state.message?.let { message ->
                Text(
                    text = message,
                    color = if (state.pending || state.errorCode != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                )
            }
            // The disabled button and availability text appear only when all four hold: canHold
            // false, pending false, status null and isSending false. If any one differs, this
            // block is skipped.
            if (!state.canHold && !state.pending && state.status == null && !state.isSending) {
                Button(onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false) { Text("طوارئ") }
                Text(text = state.availabilityMessage, style = MaterialTheme.typography.bodySmall)
            }
            if (state.canHold) {
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics {
                                contentDescription = "طوارئ، اضغطي باستمرار ثلاث ثوان للإبلاغ"
                            }
                            .pointerInput(state.canHold) {
                                awaitEachGesture {
                                    // With requireUnconsumed false, a down already consumed
                                    // elsewhere still starts a hold. The down is then consumed
                                    // here.
                                    val firstPointer = awaitFirstDown(requireUnconsumed = false)
                                    firstPointer.consume()
                                    // Every first down starts a hold; timing and progress belong
                                    // to the model.
                                    model.beginHold()
                                    try {
                                        var cancelled = false
                                        var currentEvent = awaitPointerEvent()
                                        // The hold is cancelled once the first pointer is lifted, leaves the bounds, or another pointer joins.
                                        while (true) {
                                            val change = currentEvent.changes.find { it.id == firstPointer.id }
                                            // Bounds use this element's own size. For example, a
                                            // position with x of -1, or with x equal to the width,
                                            // cancels the hold. So does a second pointer appearing
                                            // in the same event.
                                            if (change == null || !change.pressed || change.position.x < 0f || change.position.y < 0f || change.position.x >= size.width || change.position.y >= size.height || currentEvent.changes.size > 1) {
                                                model.cancelHold()
                                                cancelled = true
                                            }
                                            // Consuming every change keeps other handlers from
                                            // reacting to the press while it is tracked.
                                            currentEvent.changes.forEach { it.consume() }
                                            // The loop also ends once no pointer is pressed; that
                                            // normal release leaves cancelHold to the finally
                                            // block.
                                            if (cancelled || currentEvent.changes.none { it.pressed }) break
                                            currentEvent = awaitPointerEvent()
                                        }
                                    } finally {
                                        // Runs on every exit, including release and coroutine
                                        // cancellation when the gesture block restarts, so a hold
                                        // never outlives its gesture. After an explicit cancel,
                                        // this makes a second call.
                                        model.cancelHold()
                                    }
                                }
                            }
                            .padding(14.dp)
                    ) {
                        Text(text = "طوارئ — اضغطي ٣ ثوانٍ", style = MaterialTheme.typography.titleMedium)
                        // The progress lambda reads state.progress, so the bar follows the model's
                        // hold progress.
                        LinearProgressIndicator(
                            progress = { state.progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            color = MaterialTheme.colorScheme.onError
                        )
                    }
                }
            }
            if (state.isSending) Text(text = "جارٍ إرسال البلاغ…")
            // Retry stays visible but disabled while a send is in flight.
            if (state.canRetry) TextButton(onClick = model::retry, enabled = !state.isSending) { Text("إعادة المحاولة") }
        }

        // The dialog exists only while the model awaits confirmation; tapping outside it counts as
        // cancelling.
        if (state.awaitingConfirmation) {
            AlertDialog(
                onDismissRequest = model::cancelEmergencyConfirmation,
                confirmButton = {
                    TextButton(onClick = model::confirmEmergency) {
                        Text("إرسال")
                    }
                },
                dismissButton = {
                    TextButton(onClick = model::cancelEmergencyConfirmation) {
                        Text("إلغاء")
                    }
                },
                title = { Text("تأكيد إرسال بلاغ طوارئ") },
                text = {
                    Text("سيتم آخذ آخر موقع GPS معتمد تلقائيًا ثم إرسال البلاغ بالهوية المحلية فقط. يمكنك الإلغاء قبل الإرسال.")
                }
            )
        }
    }
}

@Composable
fun PendingEmergencyNotice() {
    val model = SharedAppSettings.emergencyViewModel
    val state by model.state.collectAsStateWithLifecycle()
    // Shown when a report is pending, or when an error has a transportRunId. An error code with a
    // null run id shows nothing here.
    if (state.pending || (state.errorCode != null && state.transportRunId != null)) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            // Falls back to a fixed notice text when the model has no message.
            Text(
                text = state.message ?: "لم يصل البلاغ بعد",
                color = MaterialTheme.colorScheme.error
            )
            if (state.canRetry) {
                TextButton(onClick = model::retry) { Text("إعادة المحاولة") }
            }
        }
    }
}
