/*
 * Serializable enum of reasons a planned route may be marked stale.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class PlannedRouteStaleReason {
    StudentServicePointChanged
}
