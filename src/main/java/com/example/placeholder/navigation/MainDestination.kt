/*
 * Defines the app's navigation destinations as a closed set of route strings, each optionally
 * flagged as a bottom tab with a title key. Parameterized entries pair a placeholder template with
 * a routeFor that fills it by position. bottomTabs supplies the tab list that NavigationManager
 * matches routes against.
 */
package com.example.placeholder.navigation

sealed class MainDestination(
    route: String,
    val isBottomTab: Boolean = false,
    val titleKey: String? = null
) : AppDestination(route) {
    data object DailyRuns : MainDestination("daily-runs", true, "daily_runs")
    data object ActiveRun : MainDestination("daily-runs/active")
    data object Notifications : MainDestination("notifications", true, "notifications")
    data object Routes : MainDestination("routes", true, "routes_title")
    data object RouteDetails : MainDestination("routes/{plannedRouteId}") {
        fun routeFor(plannedRouteId: String): String = "routes/$plannedRouteId"
    }
    data object Settings : MainDestination("settings", true, "settings")
    /**
     * routeFor fills the placeholders in this order, so routeFor(3, 1, 0, 2, true) gives
     * "daily-runs/summary/3/1/0/2/true".
     */
    data object RunSummary : MainDestination("daily-runs/summary/{waiting}/{onBoard}/{dropped}/{exceptions}/{remote}") {
        fun routeFor(waiting: Int, onBoard: Int, dropped: Int, exceptions: Int, remote: Boolean) =
            "daily-runs/summary/$waiting/$onBoard/$dropped/$exceptions/$remote"
    }
    companion object {
        fun bottomTabs() = listOf(DailyRuns, Routes, Settings)
    }
}
