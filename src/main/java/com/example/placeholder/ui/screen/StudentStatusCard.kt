/*
 * Renders one student's card in the active run: a name with a fallback, badges for absence and
 * pending sync, an optional retry button, and one action chosen by runState. The card holds no
 * state of its own. Every action goes up through a callback keyed by studentId. While isPending is
 * true the board and drop-off buttons are disabled, but retry stays available whenever canRetry is
 * set.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.placeholder.data.models.ActiveTransportRunStudentDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentState
import com.example.placeholder.data.models.ManualStudentEventType
import com.example.placeholder.ui.components.button.AppButton
import com.example.placeholder.ui.components.button.AppButtonVariant
import com.example.placeholder.ui.components.status.AppStatusBadge
import com.example.placeholder.ui.components.status.AppStatusTone
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings

/**
 * One student of the active run. A waiting student can be boarded (onRecord with the Boarded
 * event); a student on board can be dropped off after confirmation (onConfirmExit). Tapping the
 * card selects the student on the map.
 */
@Composable
fun StudentStatusCard(
    student: ActiveTransportRunStudentDetails,
    language: AppLanguage,
    isPending: Boolean,
    canRetry: Boolean,
    runState: ActiveTransportRunStudentState,
    onRecord: (studentId: String, eventId: String) -> Unit,
    onConfirmExit: (studentId: String) -> Unit,
    onRetry: (studentId: String) -> Unit,
    onSelectOnMap: (studentId: String) -> Unit,
) {
    // Every hard-coded label below picks its Arabic or English text from this flag, while
    // Strings.get takes the language itself.
    val arabic = language == AppLanguage.ARABIC
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onSelectOnMap(student.studentId) },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(AppSpacing.Md), verticalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
            // A null name and a blank name both fall back to the localized unnamed label, so a
            // name of only spaces shows that label rather than an empty title.
            Text(
                text = student.studentDisplayName?.takeIf { it.isNotBlank() } ?: Strings.get("unnamed_student", language),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Any non-null absence shows the same badge; its scope and reason are not shown on
            // this card.
            if (student.transportAbsence != null) {
                AppStatusBadge(if (arabic) "غائب" else "Absent", AppStatusTone.Warning)
            }
            // isPending and canRetry are checked separately, so the sync badge and the retry
            // button can appear together.
            if (isPending) {
                AppStatusBadge(if (arabic) "بانتظار المزامنة" else "Waiting to sync", AppStatusTone.Info)
            }
            if (canRetry) {
                AppButton(
                    text = Strings.get("retry", language),
                    onClick = { onRetry(student.studentId) },
                    variant = AppButtonVariant.Outline,
                )
            }
            // The when covers all three states with no else branch, so adding a state to the enum
            // stops this from compiling until the new state is handled.
            when (runState) {
                // Boarding is recorded at once with the Boarded event's name as the eventId, with
                // no confirmation step.
                ActiveTransportRunStudentState.NotSeen -> AppButton(
                    text = if (arabic) "صعود" else "Board",
                    onClick = { onRecord(student.studentId, ManualStudentEventType.Boarded.name) },
                    enabled = !isPending,
                )
                // Unlike boarding, no event id is passed here; the caller decides what to record
                // once the exit is confirmed.
                ActiveTransportRunStudentState.OnBoard -> AppButton(
                    text = if (arabic) "نزول" else "Drop off",
                    onClick = { onConfirmExit(student.studentId) },
                    enabled = !isPending,
                    variant = AppButtonVariant.Secondary,
                )
                // A dropped-off student gets no action button, but the badges and the retry button
                // above still show.
                ActiveTransportRunStudentState.DroppedOff -> Unit
            }
        }
    }
}
