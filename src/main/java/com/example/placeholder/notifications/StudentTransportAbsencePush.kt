/*
 * Carries one student's transport absence update for a transport run and service date, with its
 * scope, action, active flag and deep link.
 */
package com.example.placeholder.notifications

import com.example.placeholder.data.models.StudentTransportAbsenceScope

data class StudentTransportAbsencePush(
    val transportRunId: String,
    val studentId: String,
    val serviceDate: String,
    val scope: StudentTransportAbsenceScope,
    val action: String,
    val isActive: Boolean,
    val deepLink: String,
)
