/*
 * Serializable trip direction whose two names match the first two values of
 * StudentTransportAbsenceScope.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class TransportDirection {
    ToSchool,
    FromSchool;
}
