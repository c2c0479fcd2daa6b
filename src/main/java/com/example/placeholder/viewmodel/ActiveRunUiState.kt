/*
 * Holds one immutable snapshot of everything an active transport run screen shows: the loaded run,
 * loading and error flags, manual attendance sync progress, location and connectivity, completion,
 * manual student candidates, exit explanations and delay notices. Errors are kept in separate
 * fields per operation, so one failing operation leaves the others' errors untouched.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.ManualEventOutboxStatus
import com.example.placeholder.data.models.ManualStudentCandidate
import com.example.placeholder.data.models.TransportRunDelayNoticeResult

/**
 * Every property has a default, so a bare constructor call gives the starting state: no run,
 * nothing loading or pending, online, location Inactive, and attendance recording and delay
 * notices not permitted.
 */
data class ActiveRunUiState(
    val run: ActiveTransportRunDetails? = null,
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    val error: TransportRunError? = null,
    val operationError: TransportRunError? = null,
    val routeSnapshotError: TransportRunError? = null,
    val successMessage: String? = null,
    val pendingStudentIds: Set<String> = emptySet(),
    val retryableStudentIds: Set<String> = emptySet(),
    val studentSyncStatus: Map<String, ManualEventOutboxStatus> = emptyMap(),
    val pendingManualEventCount: Int = 0,
    val syncProblems: List<ManualEventSyncProblem> = emptyList(),
    val reconcilingClientEventIds: Set<String> = emptySet(),
    val isOnline: Boolean = true,
    val locationStatus: RunLocationStatus = RunLocationStatus.Inactive,
    val isCompleting: Boolean = false,
    val isCheckingCompletionRequirements: Boolean = false,
    val vehicleQrScanRequest: VehicleQrScanRequest? = null,
    val completionRequirementsError: TransportRunError? = null,
    val completionNavigationEvent: Long? = null,
    val completionSummary: RunCompletionSummary? = null,
    val manualStudentCandidates: List<ManualStudentCandidate> = emptyList(),
    val isLoadingManualStudentCandidates: Boolean = false,
    val manualStudentCandidatesError: TransportRunError? = null,
    val isShowingCachedManualStudentCandidates: Boolean = false,
    val exitLocationAlert: ExitLocationAlert? = null,
    val isSavingExitExplanation: Boolean = false,
    val canRecordAttendance: Boolean = false,
    val canSendDelayNotice: Boolean = false,
    val isSendingDelayNotice: Boolean = false,
    val delayNoticeResult: TransportRunDelayNoticeResult? = null,
    val delayNoticeError: TransportRunError? = null,
)
