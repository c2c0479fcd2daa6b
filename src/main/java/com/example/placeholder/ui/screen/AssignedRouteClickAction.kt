/*
 * No-argument click handler that, on each call, passes the stored route's plannedRouteId to the
 * given callback.
 */
package com.example.placeholder.ui.screen

import com.example.placeholder.data.models.AssignedPlannedRouteSummary

internal class AssignedRouteClickAction(
    private val onRouteClick: (String) -> Unit,
    private val route: AssignedPlannedRouteSummary
) : () -> Unit {
    override fun invoke() = onRouteClick(route.plannedRouteId)
}
