/*
 * Scopes an absence can cover: the two values of TransportDirection plus WholeDay.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class StudentTransportAbsenceScope {
    ToSchool,
    FromSchool,
    WholeDay,
}
