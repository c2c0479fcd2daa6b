/*
 * Carries the decoded outcome of replacing a student's service point, with its revision and route
 * counts.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * supersededServicePointIds decodes to null when the field is absent.
 */
@Serializable
data class ReplaceStudentServicePointResult(
    val studentId: String,
    val pointRevision: Long,
    val supersededServicePointIds: List<String>? = null,
    val servicePoint: StudentServicePoint,
    val affectedRouteCount: Int,
    val reopenedApprovedRouteCount: Int,
)
