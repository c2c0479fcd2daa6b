/*
 * Serializable enum telling whether a planned route is outbound or return.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class PlannedRouteDirection {
    Outbound,
    Return
}
