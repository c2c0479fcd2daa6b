/*
 * Renders one planned stop of a lazy list as a full-width, surface-coloured card with a thin
 * outline, and hands the stop, language, screen state and callbacks to DetailsCardContent. Each
 * instance is invoked with a LazyItemScope and an index, so every index it gets must fall inside
 * items.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.placeholder.data.models.AssignedPlannedStop
import com.example.placeholder.data.models.AssignedStopStudent
import com.example.placeholder.utils.AppLanguage
import com.example.placeholder.viewmodel.AssignedRouteDetailsUiState

class PlannedStopItemContent(
    private val items: List<Any?>,
    private val language: AppLanguage,
    private val state: AssignedRouteDetailsUiState,
    private val onMoveStop: (plannedStopId: String, newPosition: Int) -> Unit,
    private val onOpenStudent: ((AssignedStopStudent) -> Unit)?,
): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at index is not an AssignedPlannedStop,
        // and an out-of-range index throws as well, so items must hold only stops.
        val stop = items[index] as AssignedPlannedStop
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            DetailsCardContent(stop, language, state, onMoveStop, onOpenStudent)
        }
    }
}
