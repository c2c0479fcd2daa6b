/*
 * Serializable record of a student's service points: IDs, a revision number, and optional current
 * and historical lists.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Only studentId and pointRevision are required; the other fields default to null when absent
 * during decoding.
 */
@Serializable
data class StudentServicePointProfile(
    val studentId: String,
    val profileId: String? = null,
    val pointRevision: Long,
    val currentPoints: List<StudentServicePoint>? = null,
    val history: List<StudentServicePoint>? = null
)
