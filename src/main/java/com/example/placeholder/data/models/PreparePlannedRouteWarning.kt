/*
 * Serializable warning about one student, whose ID is required; absent code, message or display
 * name decode as null.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class PreparePlannedRouteWarning(
    val code: String? = null,
    val message: String? = null,
    val studentId: String,
    val studentDisplayName: String? = null
)
