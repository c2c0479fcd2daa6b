/*
 * Categories that toPlannedRouteError assigns from HTTP status or exception type.
 */
package com.example.placeholder.viewmodel

enum class PlannedRouteErrorKind {
    Offline,
    Conflict,
    BadRequest,
    Forbidden,
    NotFound,
    Network,
    Server,
    SessionExpired,
    Unknown
}
