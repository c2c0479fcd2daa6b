/*
 * Serializable per-student warning; studentId is required, while code, message and display name
 * default to null when absent.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AssignedRouteStudentWarning(
    val code: String? = null,
    val message: String? = null,
    val studentId: String,
    val studentDisplayName: String? = null
)
