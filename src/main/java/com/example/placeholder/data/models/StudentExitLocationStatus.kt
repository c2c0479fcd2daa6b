/*
 * Serializable outcomes of an exit-location check, four of which the assessment counts as
 * verification unavailable.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class StudentExitLocationStatus {
    NotApplicable,
    MissingLocation,
    InsufficientAccuracy,
    PlannedStopUnavailable,
    WithinThreshold,
    UncertainDistance,
    OutsideThreshold
}
