/*
 * Closed set of screens, each object holding the route string passed to navigation calls.
 */
package com.example.placeholder.navigation

sealed class AppDestination(val route: String) {
    data object Splash : AppDestination("splash")
    data object Login : AppDestination("login")
    data object Main : AppDestination("main")
    data object SecureStorage : AppDestination("secure-storage")
}
