/*
 * Turns a String callback into a no-argument click handler that passes the held route's
 * plannedRouteId each time it fires.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.AssignedPlannedRouteSummary

internal class AssignedRouteCardClickAction(
    private val onRouteClick: (String) -> Unit,
    private val route: AssignedPlannedRouteSummary
) : () -> Unit {
    override fun invoke() = onRouteClick(route.plannedRouteId)
}
