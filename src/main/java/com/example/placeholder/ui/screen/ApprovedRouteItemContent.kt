/*
 * Draws one lazy-list row by taking the route at index and passing it, the language and a
 * remembered click action to RouteSummaryCard.
 */
package com.example.placeholder.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.placeholder.data.models.AssignedPlannedRouteSummary
import com.example.placeholder.utils.AppLanguage

@Composable
    internal fun LazyItemScope.approvedRouteItemContent(
        index: Int,
        items: List<AssignedPlannedRouteSummary>,
        language: AppLanguage,
        onRouteClick: (String) -> Unit
    ) {
        // Throws IndexOutOfBoundsException when index is outside items, so the index must come
        // from this same list.
        val route = items[index]
        val onClick = remember(onRouteClick, route) { AssignedRouteCardClickAction(onRouteClick, route) }
        RouteSummaryCard(
            route,
            language,
            onClick
        )
    }
