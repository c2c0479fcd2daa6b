/*
 * Holds the immutable state of a student's service point screen, which the view model replaces
 * through copy and exposes as a StateFlow.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.StudentServicePointProfile

data class StudentServicePointsUiState(
    val profile: StudentServicePointProfile? = null,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val error: PlannedRouteError? = null,
    val savedForFutureRuns: Boolean = false,
    val routeReapprovalWarning: Boolean = false,
    val canManage: Boolean = false,
)
