package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.StudentExitLocationAssessment

/**
 * UI-facing model for the exit-location assessment of a student event.
 */
data class ExitLocationAlert(
    val transportRunId: String,
    val studentEventId: String,
    val studentId: String,
    val studentDisplayName: String? = null,
    val assessment: StudentExitLocationAssessment,
)
