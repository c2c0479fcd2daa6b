/*
 * Draws one stop from the route details state it is given and keeps no state of its own; it reads
 * only changedStopIds, sortedStops, requiresLegacyAction and canReorder. A move goes out through
 * onMoveStop as the stop id plus a target position, and the caller does the reorder. Positions
 * count only non-school stops, in sortedStops order, so they can differ from the stop's sequence.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.example.placeholder.data.models.AssignedPlannedStop
import com.example.placeholder.data.models.AssignedStopStudent
import com.example.placeholder.data.models.PlannedStopKind
import com.example.placeholder.ui.components.status.AppStatusBadge
import com.example.placeholder.ui.components.status.AppStatusTone
import com.example.placeholder.ui.theme.AppSpacing
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.utils.Strings
import com.example.placeholder.viewmodel.AssignedRouteDetailsUiState

/**
 * Body of one planned stop: sequence and label, the order-review and changed marks, then its
 * students with any absence. A draft's stops other than the school get move up/down buttons
 * (1-based among those stops); a student opens its service point when onOpenStudent is given.
 */
@Composable
fun DetailsCardContent(
    stop: AssignedPlannedStop,
    language: AppLanguage,
    state: AssignedRouteDetailsUiState,
    onMoveStop: (plannedStopId: String, newPosition: Int) -> Unit,
    onOpenStudent: ((AssignedStopStudent) -> Unit)?,
) {
    val arabic = language == AppLanguage.ARABIC
    Column(Modifier.fillMaxWidth().padding(AppSpacing.Lg), verticalArrangement = Arrangement.spacedBy(AppSpacing.Xs)) {
        // The school stop always shows the school_stop text, even when it carries a label; other
        // stops fall back to student_service_point only when label is null.
        val label = if (stop.kind == PlannedStopKind.School) {
            Strings.get("school_stop", language)
        } else {
            stop.label ?: Strings.get("student_service_point", language)
        }
        // The sequence is shown as stored, not worked out from the move position below.
        Text("${stop.sequence}. $label", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (stop.needsOrdering) AppStatusBadge(Strings.get("needs_ordering", language), AppStatusTone.Warning)
        if (stop.plannedStopId in state.changedStopIds) AppStatusBadge(if (arabic) "تغيّر" else "Changed", AppStatusTone.Info)
        // A null student list counts as empty, and the school stop never shows the no_students
        // line.
        val students = stop.students.orEmpty()
        if (students.isEmpty() && stop.kind != PlannedStopKind.School) {
            Text(Strings.get("no_students", language), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Any non-null transportAbsence adds the absent suffix, whatever it holds; a row is
        // tappable only when onOpenStudent is given.
        students.forEach { student ->
            Text(
                text = (student.displayName ?: Strings.get("unnamed_student", language)) +
                    if (student.transportAbsence != null) (if (arabic) " — غائب" else " — absent") else "",
                style = MaterialTheme.typography.bodyMedium,
                modifier = if (onOpenStudent != null) Modifier.clickable { onOpenStudent(student) } else Modifier,
            )
        }
        val movable = state.sortedStops.filter { it.kind != PlannedStopKind.School }
        // indexOfFirst gives -1 for a stop not in the movable list, so position is 0 for the
        // school stop or an unknown one, and the buttons are skipped. With three movable stops and
        // this one second, position is 2: up sends 1, down sends 3.
        val position = movable.indexOfFirst { it.plannedStopId == stop.plannedStopId } + 1
        if (state.requiresLegacyAction && position > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.Sm)) {
                // Disabled at position 1, so a move never asks for position 0.
                TextButton(onClick = { onMoveStop(stop.plannedStopId, position - 1) }, enabled = state.canReorder && position > 1) {
                    Text(Strings.get("move_up", language))
                }
                // Disabled at the last movable position, so a move never asks for one past the
                // list size.
                TextButton(onClick = { onMoveStop(stop.plannedStopId, position + 1) }, enabled = state.canReorder && position < movable.size) {
                    Text(Strings.get("move_down", language))
                }
            }
        }
    }
}
