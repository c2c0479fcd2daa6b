/*
 * Plain string constants for graph and screen routes. detail fills the DETAIL placeholder, so
 * detail("42") gives "routes/42".
 */
package com.example.placeholder.navigation

object Routes {
    const val AUTH_GRAPH = "auth"
    const val MAIN_GRAPH = "main"
    const val LOGIN = "login"
    const val DAILY_RUNS = "daily-runs"
    const val ACTIVE_RUN = "daily-runs/active"
    const val ROUTES = "routes"
    const val DETAIL = "routes/{plannedRouteId}"
    const val SETTINGS = "settings"

    fun detail(plannedRouteId: String) = "routes/$plannedRouteId"
}
