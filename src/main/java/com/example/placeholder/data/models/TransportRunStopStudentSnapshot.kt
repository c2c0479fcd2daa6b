/*
 * Serializable record holding a required student id, plus an optional name and absence indicator.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * When these optional fields are missing from input, they decode as null through their defaults.
 */
@Serializable
data class TransportRunStopStudentSnapshot(
    val studentId: String,
    val studentDisplayName: String? = null,
    val transportAbsence: StudentTransportAbsenceIndicator? = null
)
