/*
 * Serializable record of a student's transport absence: its scope, an optional reason, UTC
 * timestamp strings and a version.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StudentTransportAbsenceIndicator(
    val scope: StudentTransportAbsenceScope,
    val reason: String? = null,
    val submittedAtUtc: String,
    val lastChangedAtUtc: String,
    val version: Long,
)
