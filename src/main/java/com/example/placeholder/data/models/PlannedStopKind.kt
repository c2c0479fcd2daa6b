/*
 * Serializable enum of the stop kinds used to classify planned route stops.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class PlannedStopKind {
    StudentServicePoint,
    SharedStop,
    School
}
