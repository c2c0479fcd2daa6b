/*
 * Serializable enum of the planned route states: draft or approved.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class PlannedRouteStatus {
    Draft,
    Approved
}
