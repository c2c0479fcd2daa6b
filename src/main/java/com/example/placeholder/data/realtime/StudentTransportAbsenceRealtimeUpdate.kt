/*
 * Carries one realtime change to a student's absence from a transport run on a given service date,
 * as a kotlinx-serializable record.
 */
package com.example.placeholder.data.realtime

import com.example.placeholder.data.models.StudentTransportAbsenceScope
import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names, and date and time values stay as unparsed strings.
 */
@Serializable
data class StudentTransportAbsenceRealtimeUpdate(
    val transportRunId: String,
    val studentId: String,
    val serviceDate: String,
    val scope: StudentTransportAbsenceScope,
    val isActive: Boolean,
    val changedAtUtc: String,
    val version: Long,
)
