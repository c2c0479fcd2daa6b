/*
 * Serializable exception kinds for a student tap, with None meaning no exception.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class StudentRunTapException {
    None,
    RunHasNoPlannedRoute,
    UnexpectedStudent
}
