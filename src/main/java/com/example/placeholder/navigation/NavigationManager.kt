/*
 * Decides bottom-bar visibility by exact route match against the tab list, and turns deep-link
 * URLs into PendingNavigation targets.
 */
package com.example.placeholder.navigation

import java.net.URI

object NavigationManager {
    fun shouldShowBottomBar(route: String?) = MainDestination.bottomTabs().any { it.route == route }

    fun isMainRoot(route: String?) = MainDestination.bottomTabs().any { it.route == route }

    fun parseDeepLink(rawUrl: String?): PendingNavigation? {
        // A null or malformed URL yields null instead of throwing.
        val uri = runCatching { rawUrl?.let(::URI) }.getOrNull() ?: return null
        val segments = uri.path.orEmpty().trim('/').split('/').filter(String::isNotBlank)
        return when {
            uri.scheme == "sampleco-supervisor" && uri.host == "runs" && segments.size == 1 -> PendingNavigation.RunDetails(segments[0])
            uri.scheme == "https" && segments.size == 2 && segments[0] == "planned-routes" -> PendingNavigation.RouteDetails(segments[1])
            else -> null
        }
    }
}
