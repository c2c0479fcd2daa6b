/*
 * The targets a parsed deep link resolves to, each carrying the identifier taken from its path.
 */
package com.example.placeholder.navigation

sealed interface PendingNavigation {
    data class RunDetails(val transportRunId: String) : PendingNavigation
    data class RouteDetails(val plannedRouteId: String) : PendingNavigation
}
