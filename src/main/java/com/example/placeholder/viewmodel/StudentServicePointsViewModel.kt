/*
 * Drives a student's service point screen through one StateFlow of StudentServicePointsUiState.
 * load fetches the profile from the repository; correct registers or replaces a point and then
 * calls load again. Each action is guarded by its isLoading or isSaving flag and changes state
 * through copy, so fields it does not set are kept. Work runs in a scope owned by the view model
 * on the given dispatcher until dispose cancels it.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.RegisterConfirmedStudentPointRequest
import com.example.placeholder.data.models.ReplaceStudentServicePointRequest
import com.example.placeholder.data.models.ReplaceStudentServicePointResult
import com.example.placeholder.data.models.ServicePointType
import com.example.placeholder.data.models.ServicePointUsage
import com.example.placeholder.data.models.StudentServicePoint
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.repository.StudentServicePointsRepositoryContract
import com.example.placeholder.settings.SharedAppSettings
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Permission name passed to SessionManager.hasPermission inside canManage.
 */
const val STUDENT_POINTS_MANAGE_PERMISSION = "student-points.manage"

class StudentServicePointsViewModel(
    private val studentId: String,
    private val repository: StudentServicePointsRepositoryContract =
        SharedAppSettings.studentServicePointsRepository,
    private val sessionManager: SessionManager? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later load or correct
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(StudentServicePointsUiState())
    val state: StateFlow<StudentServicePointsUiState> = _state

    fun load() {
        // Ignores the call while a fetch is running; the flag is cleared on both success and
        // failure.
        if (_state.value.isLoading) return
        _state.value = _state.value.copy(isLoading = true, error = null, canManage = canManage())
        scope.launch {
            repository.get(studentId, false).fold(
                onSuccess = { profile ->
                    _state.value = _state.value.copy(profile = profile, isLoading = false)
                },
                onFailure = { throwable ->
                    _state.value = _state.value.copy(isLoading = false, error = throwable.toPlannedRouteError())
                },
            )
        }
    }

    fun correct(
        existing: StudentServicePoint?,
        type: ServicePointType,
        usage: ServicePointUsage,
        latitude: Double,
        longitude: Double,
        description: String?,
    ) {
        if (_state.value.isSaving) return
        // A denied check stores a Forbidden error and leaves isSaving false, so no request is
        // sent.
        if (!canManage()) {
            _state.value = _state.value.copy(error = PlannedRouteError(PlannedRouteErrorKind.Forbidden))
            return
        }
        _state.value = _state.value.copy(isSaving = true, error = null, savedForFutureRuns = false)
        scope.launch {
            val current = _state.value.profile
            // Without an existing point or a loaded profile there is no revision to send, so the
            // point is registered as new; otherwise replace carries the profile's pointRevision.
            val result = if (existing == null || current == null) {
                repository.register(
                    studentId,
                    RegisterConfirmedStudentPointRequest(type, usage, latitude, longitude, description),
                )
            } else {
                repository.replace(
                    studentId,
                    existing.servicePointId,
                    ReplaceStudentServicePointRequest(
                        current.pointRevision,
                        type,
                        usage,
                        latitude,
                        longitude,
                        description,
                    ),
                )
            }
            // Only a replace result passes this cast; a register result or a failure gives null,
            // which keeps the warning false.
            val affected = result.getOrNull() as? ReplaceStudentServicePointResult
            // The warning needs both counts above zero, so 3 affected routes with 0 reopened
            // approvals gives false. Success then calls load(), which returns at once if a load is
            // already running.
            result.fold(
                onSuccess = {
                    _state.value = _state.value.copy(
                        isSaving = false,
                        savedForFutureRuns = true,
                        routeReapprovalWarning = affected != null &&
                            affected.affectedRouteCount > 0 &&
                            affected.reopenedApprovedRouteCount > 0,
                    )
                    load()
                },
                onFailure = { throwable ->
                    val error = throwable.toPlannedRouteError()
                    _state.value = _state.value.copy(isSaving = false, error = error)
                    // A revision conflict means the local profile is stale; refresh it.
                    if (error.code == "StudentServicePoint.RevisionConflict") {
                        // The refetch only replaces profile, so the conflict error stays shown; a
                        // failure of this refetch is ignored.
                        repository.get(studentId, false).onSuccess {
                            _state.value = _state.value.copy(profile = it)
                        }
                    }
                },
            )
        }
    }

    fun clearError() { _state.value = _state.value.copy(error = null) }
    fun clearSavedMessage() { _state.value = _state.value.copy(savedForFutureRuns = false) }
    /**
     * Grants management when there is no session manager or no current session; only an active
     * session is checked for the permission.
     */
    private fun canManage(): Boolean = sessionManager == null ||
        sessionManager.currentSession() == null ||
        sessionManager.hasPermission(STUDENT_POINTS_MANAGE_PERMISSION)

    /**
     * Cancels coroutines still pending in scope, so their results no longer update state.
     */
    fun dispose() = scope.cancel()
}
