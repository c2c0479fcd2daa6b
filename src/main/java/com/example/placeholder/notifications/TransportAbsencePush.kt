/*
 * Converts push data into a StudentTransportAbsencePush, or returns null when the type differs or
 * any field is missing, blank or malformed.
 */
package com.example.placeholder.notifications

import com.example.placeholder.data.models.StudentTransportAbsenceScope

fun parseStudentTransportAbsencePush(data: Map<String, String?>): StudentTransportAbsencePush? {
    if (data["type"] != "student_transport_absence_changed") return null
    // An unknown scope name, an isActive other than exactly "true" or "false", or a failed require
    // all end here as null.
    return runCatching {
        StudentTransportAbsencePush(
            transportRunId = data.required("transportRunId"),
            studentId = data.required("studentId"),
            serviceDate = data.required("serviceDate"),
            scope = StudentTransportAbsenceScope.valueOf(data.required("scope")),
            action = data.required("action"),
            isActive = data.required("isActive").toBooleanStrict(),
            deepLink = data.required("deepLink")
        )
    }.getOrNull()
}

private fun Map<String, String?>.required(key: String): String {
    val value = this[key]
    require(!value.isNullOrBlank()) { "Missing $key" }
    return value
}
