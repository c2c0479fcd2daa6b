/*
 * Draws one card per run in a lazy list, taking the run from items by index. The card's container
 * and border colors come from the run's status. Its body is delegated to TodayRunCardContent
 * together with the shared view model, the UI state and the MutableState holders this class was
 * built with. That lets each card body read and write state shared across all rows.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.placeholder.data.models.TransportRunOrigin
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.ui.theme.AppElevation
import com.example.placeholder.ui.theme.amanakColors
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.viewmodel.TodayRunsUiState
import com.example.placeholder.viewmodel.TodayRunsViewModel

/**
 * Holds everything a row needs, so the lazy list only has to call invoke(scope, index) for each
 * item.
 */
internal class TodayRunItemContent(
    private val items: List<TransportRunSummary>,
    private val language: AppLanguage,
    private val onActiveRun: () -> Unit,
    private val startReason: MutableState<String>,
    private val viewModel: TodayRunsViewModel,
    private val stateDelegate: State<TodayRunsUiState>,
    private val onShowRoute: (String, String) -> Unit,
    private val runAwaitingStartConfirmation: MutableState<TransportRunSummary?>,
    private val summaryRun: MutableState<TransportRunSummary?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws on an out-of-range index, so items must be the list whose size
        // drives the lazy list.
        val run = items[index]
        // Only the Exceptional origin sets isException; every other origin is treated as normal.
        val exceptional = run.origin == TransportRunOrigin.Exceptional
        // Only Completed switches the card to success colors; any other status keeps the surface
        // and outlineVariant colors.
        val runCompleted = run.status == TransportRunStatus.Completed
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = if (runCompleted) {
                    MaterialTheme.amanakColors.successContainer
                } else {
                    MaterialTheme.colorScheme.surface
                },
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = AppElevation.Resting),
            border = BorderStroke(
                width = 1.dp,
                color = if (runCompleted) {
                    // The success color at 0.36 alpha keeps the 1dp border of a completed card
                    // lighter than the full success color.
                    MaterialTheme.amanakColors.success.copy(alpha = 0.36f)
                } else {
                    MaterialTheme.colorScheme.outlineVariant
                },
            ),
        ) {
            TodayRunCardContent(
                run = run,
                language = language,
                isException = exceptional,
                onActiveRun = onActiveRun,
                startReason = startReason,
                viewModel = viewModel,
                stateDelegate = stateDelegate,
                runCompleted = runCompleted,
                onShowRoute = onShowRoute,
                runAwaitingStartConfirmation = runAwaitingStartConfirmation,
                summaryRun = summaryRun,
            )
        }
    }
}
