/*
 * Renders one student row of a lazy list by index, handing the student, the run state and all
 * callbacks to StudentStatusCard. The pending and retry flags are worked out per row by checking
 * the student's studentId against pendingIds and retryableIds.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.placeholder.data.models.ActiveTransportRunStudentDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentState
import com.example.placeholder.utils.AppLanguage

internal class StudentStateItemContent(
    private val items: List<ActiveTransportRunStudentDetails>,
    private val language: AppLanguage,
    private val pendingIds: Set<String>,
    private val retryableIds: Set<String>,
    private val state: ActiveTransportRunStudentState,
    private val onRecord: (studentId: String, eventId: String) -> Unit,
    private val onConfirmExit: (studentId: String) -> Unit,
    private val onRetry: (studentId: String) -> Unit,
    private val onSelectOnMap: (studentId: String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws if index is outside items, so the list given here must be the same one whose
        // size the lazy list uses.
        val student = items[index]
        StudentStatusCard(
            student = student,
            language = language,
            isPending = student.studentId in pendingIds,
            canRetry = student.studentId in retryableIds,
            runState = state,
            onRecord = onRecord,
            onConfirmExit = onConfirmExit,
            onRetry = onRetry,
            onSelectOnMap = onSelectOnMap,
        )
    }
}
