/*
 * Holds one student's id and display name, plus optional number, grade and class names.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so decoded input may omit them.
 */
@Serializable
data class ManualStudentCandidate(
    val studentId: String,
    val displayName: String,
    val studentNumber: String? = null,
    val gradeName: String? = null,
    val className: String? = null
)
