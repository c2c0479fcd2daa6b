/*
 * Loads one planned route for a details screen and runs its edit actions, publishing every change
 * as a new copy of a single state object in _state. load() shows a cached route map first when one
 * exists and then fetches from the server. requestDetails runs at most one load job at a time. It
 * retries once after a 403 with a refreshed session, merges cached road geometry and today's
 * transport absences, and falls back to the cache on failure. prepare, moveStop and approve pass
 * through beginMutation, which sets mutation and so blocks loads, and then refetch the route to
 * clear it. dispose cancels all the work.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.AssignedPlannedRouteDetails
import com.example.placeholder.data.models.AssignedPlannedStop
import com.example.placeholder.data.models.PlannedStopKind
import com.example.placeholder.data.models.PlannedStopPositionResult
import com.example.placeholder.data.models.resolvedRoadGeometry
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.RefreshResult
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.platformNow
import com.example.placeholder.data.repository.PlannedRoutesRepositoryContract
import com.example.placeholder.data.repository.RoadGeometryCache
import com.example.placeholder.data.repository.RouteMapCache
import com.example.placeholder.data.repository.TransportRunsRepositoryContract
import com.example.placeholder.settings.SharedAppSettings
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Dependencies default to the shared instances in SharedAppSettings. A null sessionManager skips
 * the permission check and the 403 retry, and a null transportRunsRepository skips the absence
 * overlay. serviceDate gives the device's local calendar date as a string, used to ask for today's
 * runs.
 */
internal class AssignedRouteDetailsViewModel(
    val plannedRouteId: String,
    private val repository: PlannedRoutesRepositoryContract = SharedAppSettings.plannedRoutesRepository,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val sessionManager: SessionManager? = SharedAppSettings.sessionManager,
    private val routeMapCache: RouteMapCache = SharedAppSettings.routeMapCache,
    private val roadGeometryCache: RoadGeometryCache = SharedAppSettings.roadGeometryCache,
    private val transportRunsRepository: TransportRunsRepositoryContract? = SharedAppSettings.transportRunsRepository,
    private val serviceDate: () -> String = { platformNow().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString() },
) {
    // SupervisorJob means a failing child coroutine does not cancel the scope or its other
    // children, so one failed request does not stop later ones.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(AssignedRouteDetailsUiState())
    // Tracks the running load so that overlapping load and refresh calls are dropped instead of
    // queued.
    private var loadJob: Job? = null

    val state: StateFlow<AssignedRouteDetailsUiState> = _state

    fun load() {
        // load is one-shot: once hasLoaded is set, whether from the cache or a fetch, later calls
        // return, and only refresh fetches again.
        if (_state.value.hasLoaded || loadJob?.isActive == true) {
            return
        }

        // The cache is read with the current session, or null without a session manager, together
        // with the route id.
        val cached = routeMapCache.read(sessionManager?.currentSession(), plannedRouteId)
        if (cached != null) {
            _state.value = _state.value.copy(
                details = cached.details,
                hasLoaded = true,
                mapLastUpdatedAtUtc = cached.savedAtUtc,
                showingCachedMap = true,
            )
        }

        // When the cache hit has already set hasLoaded, this request starts with isInitialLoading
        // = false, so the cached map stays visible without a full-screen spinner.
        requestDetails(refresh = false)
    }

    fun refresh() {
        requestDetails(refresh = true)
    }

    fun setOnline(isOnline: Boolean) {
        // Only an offline-to-online change triggers a refresh; going offline or repeating the same
        // value just records the flag.
        val wasOffline = !_state.value.isOnline
        _state.value = _state.value.copy(isOnline = isOnline)
        if (isOnline && wasOffline) {
            refresh()
        }
    }

    private fun requestDetails(refresh: Boolean, preserveError: Boolean = false) {
        // A request is dropped while a load runs or a mutation is pending, so a load cannot
        // overwrite the state that the mutation's refetch is about to set. With preserveError
        // true, the current error stays visible during the request.
        if (loadJob?.isActive == true || _state.value.mutation != null) {
            return
        }

        loadJob = scope.launch {
            // isInitialLoading is set only for a non-refresh load with nothing shown yet. For
            // example, load() after a cache hit sees hasLoaded true, so it is false, while
            // refresh() sets isRefreshing instead.
            _state.value = _state.value.copy(
                isInitialLoading = !refresh && !_state.value.hasLoaded,
                isRefreshing = refresh,
                error = if (preserveError) _state.value.error else null,
            )

            getAssignedRouteWithFreshSessionIfNeeded()
                .onSuccess { details ->
                    val existingGeometry = details.roadGeometry
                    // The lookup passes the fetched geometry's stopRevision, which is null when
                    // the response has no geometry. resolvedRoadGeometry then picks between the
                    // fetched and cached geometry.
                    val cachedGeometry = roadGeometryCache.read(
                        session = sessionManager?.currentSession(),
                        plannedRouteId = plannedRouteId,
                        stopRevision = existingGeometry?.stopRevision,
                    )
                    val hydratedDetails = details.copy(
                        roadGeometry = resolvedRoadGeometry(details.roadGeometry, cachedGeometry),
                    )
                    // Saves the geometry as the server sent it, which may be null, not the merged
                    // result.
                    roadGeometryCache.save(
                        session = sessionManager?.currentSession(),
                        plannedRouteId = plannedRouteId,
                        geometry = details.roadGeometry,
                    )
                    // Caches the details as returned, before the geometry merge and the absence
                    // overlay, so a later cache read lacks both.
                    routeMapCache.save(
                        session = sessionManager?.currentSession(),
                        details = details,
                        savedAtUtc = platformNow().toString(),
                    )
                    // Absences are applied only to the displayed copy, after caching.
                    val detailsWithAbsences = applyTodayTransportAbsences(hydratedDetails)
                    _state.value = _state.value.copy(
                        details = detailsWithAbsences,
                        isInitialLoading = false,
                        isRefreshing = false,
                        hasLoaded = true,
                        mapLastUpdatedAtUtc = platformNow().toString(),
                        showingCachedMap = false,
                    )
                }
                .onFailure { error ->
                    // Fall back to the cached map; only surface the error when nothing is cached.
                    val cached = routeMapCache.read(sessionManager?.currentSession(), plannedRouteId)
                    // With a cache entry, the cached details are shown, the error stays cleared
                    // and showingCachedMap is set. Without one, the previous details and timestamp
                    // are kept and the error is shown. For example, a refresh that fails while a
                    // map is cached shows no error.
                    _state.value = _state.value.copy(
                        details = cached?.details ?: _state.value.details,
                        isInitialLoading = false,
                        isRefreshing = false,
                        hasLoaded = cached != null || _state.value.hasLoaded,
                        error = if (cached == null) error.toPlannedRouteError() else null,
                        mapLastUpdatedAtUtc = cached?.savedAtUtc ?: _state.value.mapLastUpdatedAtUtc,
                        showingCachedMap = cached != null || _state.value.showingCachedMap,
                    )
                }
        }
    }

    // Returns the details unchanged when there is no runs repository, no run matches this route,
    // or the run details request fails. Only the first page of today's runs, up to 100 items, is
    // searched.
    private suspend fun applyTodayTransportAbsences(
        details: AssignedPlannedRouteDetails,
    ): AssignedPlannedRouteDetails {
        val runsRepository = transportRunsRepository ?: return details
        val today = runsRepository.getTodayPage(
            serviceDate = serviceDate(),
            pageNumber = 1,
            pageSize = 100,
        ).getOrNull()?.items.orEmpty()
        val mappedRun = selectTodayRunForPlannedRoute(today, plannedRouteId) ?: return details
        val runDetails = runsRepository.getAssignedDetails(mappedRun.id).getOrNull() ?: return details
        // Run-level student entries override the per-stop ones.
        val absencesByStudent = buildMap {
            // Later puts replace earlier ones, so a student listed under several stops keeps the
            // entry from the last stop before the run-level list is applied.
            runDetails.stops.forEach { stop ->
                stop.students.orEmpty().forEach { student ->
                    put(student.studentId, student.transportAbsence)
                }
            }
            runDetails.students.forEach { student ->
                put(student.studentId, student.transportAbsence)
            }
        }

        return overlayTransportAbsences(details, absencesByStudent)
    }

    private suspend fun getAssignedRouteWithFreshSessionIfNeeded(): Result<AssignedPlannedRouteDetails> {
        // The token in use before the request is passed to refreshAfterUnauthorized, so the
        // session manager knows which token was rejected.
        val initialToken = sessionManager?.currentToken()
        val initialResult = repository.getAssignedRoute(plannedRouteId)
        val initialError = initialResult.exceptionOrNull() as? ApiException
        // Retry once with a refreshed session when the server answers 403.
        if (initialError?.statusCode != 403 || sessionManager == null) {
            return initialResult
        }

        // Any outcome other than Refreshed returns the original 403 failure.
        val refreshResult = sessionManager.refreshAfterUnauthorized(initialToken)
        if (refreshResult != RefreshResult.Refreshed) {
            return initialResult
        }

        // The second attempt's result is returned as it stands, with no further retry.
        return repository.getAssignedRoute(plannedRouteId)
    }

    fun prepare() {
        val current = _state.value
        // The checks run in order: approved routes are read-only, and beginMutation must pass with
        // canPrepare.
        if (current.isApprovedReadOnly || !current.beginMutation(PlannedRouteMutation.Prepare) { it.canPrepare }) {
            return
        }
        // A snapshot of the stops before preparing, keyed by plannedStopId, so
        // refetchAfterMutation can mark which stops changed. Null details give an empty map and no
        // marked stops.
        val originalStops = current.details?.stops?.associateBy(AssignedPlannedStop::plannedStopId).orEmpty()

        scope.launch {
            repository.prepare(plannedRouteId)
                .onSuccess { result ->
                    _state.value = _state.value.copy(prepareResult = result)
                    // prepareResult stays in the state until clearPrepareResult is called.
                    refetchAfterMutation(originalStops)
                }
                .onFailure(::finishMutationWithError)
        }
    }

    fun moveStop(plannedStopId: String, newPosition: Int) {
        val current = _state.value
        if (current.isApprovedReadOnly) {
            return
        }
        // Positions are 1-based among the non-School stops in sortedStops order. For [A, School,
        // B, C], moving C to 1 gives currentPosition 3, which is valid.
        val stops = current.sortedStops.filter { it.kind != PlannedStopKind.School }
        val currentPosition = stops.indexOfFirst { it.plannedStopId == plannedStopId } + 1
        // An unknown id makes indexOfFirst return -1, so currentPosition is 0. Invalid or no-op
        // moves return before beginMutation, so they set no error.
        if (currentPosition == 0 || newPosition !in 1..stops.size || currentPosition == newPosition) {
            return
        }
        if (!current.beginMutation(PlannedRouteMutation.MoveStop) { it.canReorder }) {
            return
        }

        scope.launch {
            repository.moveStop(plannedRouteId, plannedStopId, newPosition)
                .onSuccess { result ->
                    result.stops?.associateBy(PlannedStopPositionResult::plannedStopId)?.let { updatedStops ->
                        val currentState = _state.value
                        _state.value = currentState.copy(
                            details = currentState.details?.copy(
                                stops = currentState.details.stops
                                    ?.map { stop ->
                                        updatedStops[stop.plannedStopId]
                                            ?.let { updated ->
                                                stop.copy(
                                                    sequence = updated.sequence,
                                                    needsOrdering = updated.needsOrdering,
                                                )
                                            }
                                            ?: stop
                                    }
                                    ?.sortedBy(AssignedPlannedStop::sequence),
                            ),
                        )
                    }
                    refetchAfterMutation()
                }
                .onFailure(::finishMutationWithError)
        }
    }

    fun approve() {
        val current = _state.value
        // The same read-only and permission gate as prepare, using canApprove.
        if (current.isApprovedReadOnly || !current.beginMutation(PlannedRouteMutation.Approve) { it.canApprove }) {
            return
        }
        scope.launch {
            repository.approve(plannedRouteId)
                .onSuccess { result ->
                    val currentState = _state.value
                    // Applies the approval status, time and supervisor from the result right away.
                    // approveResult is held until clearApproveResult is called.
                    _state.value = currentState.copy(
                        details = currentState.details?.copy(
                            status = result.status,
                            approvedAtUtc = result.approvedAtUtc,
                            approvedBySupervisorId = result.approvedBySupervisorId,
                        ),
                        approveResult = result,
                    )
                    refetchAfterMutation()
                }
                .onFailure(::finishMutationWithError)
        }
    }

    // Checks permission, connectivity and the caller's precondition before marking the mutation as running.
    private fun AssignedRouteDetailsUiState.beginMutation(
        mutation: PlannedRouteMutation,
        isAllowed: (AssignedRouteDetailsUiState) -> Boolean,
    ): Boolean {
        // The permission check runs only when a session manager has a current session, so with no
        // session it is skipped. Forbidden is reported before Offline, and a failing isAllowed
        // returns false without setting any error.
        if (sessionManager != null &&
            sessionManager.currentSession() != null &&
            !sessionManager.hasPermission(PREPARE_TRANSPORT_ROUTES_PERMISSION)
        ) {
            _state.value = copy(error = PlannedRouteError(PlannedRouteErrorKind.Forbidden))
            return false
        }
        if (!isOnline) {
            _state.value = copy(error = PlannedRouteError(PlannedRouteErrorKind.Offline))
            return false
        }
        if (!isAllowed(this)) {
            return false
        }
        // A non-null mutation blocks requestDetails until the refetch or the error path clears it.
        _state.value = copy(mutation = mutation, error = null)
        return true
    }

    // Calls the repository directly, so this fetch has no 403 retry. On success the details are
    // replaced wholesale; on failure the old details stay and mutation is still cleared.
    private suspend fun refetchAfterMutation(originalStops: Map<String, AssignedPlannedStop> = emptyMap()) {
        repository.getAssignedRoute(plannedRouteId)
            .onSuccess { details ->
                // Stops whose position or label changed compared with the state before the mutation.
                val changedStopIds = if (originalStops.isEmpty()) {
                    emptySet()
                } else {
                    // Only stops present both before and after are compared, on latitude,
                    // longitude and label. New stops are never marked, and a stop whose sequence
                    // alone changed is not marked.
                    details.stops.orEmpty()
                        .filter { updated ->
                            val original = originalStops[updated.plannedStopId] ?: return@filter false
                            original.latitude != updated.latitude ||
                                original.longitude != updated.longitude ||
                                original.label != updated.label
                        }
                        .mapTo(mutableSetOf(), AssignedPlannedStop::plannedStopId)
                }
                _state.value = _state.value.copy(
                    details = details,
                    mutation = null,
                    hasLoaded = true,
                    changedStopIds = changedStopIds,
                )
            }
            .onFailure { error ->
                _state.value = _state.value.copy(
                    mutation = null,
                    error = error.toPlannedRouteError(),
                )
            }
    }

    // Clears the pending mutation so loads and further edits are possible again, then shows the
    // error.
    private fun finishMutationWithError(error: Throwable) {
        val plannedRouteError = error.toPlannedRouteError()
        _state.value = _state.value.copy(mutation = null, error = plannedRouteError)
        // Reload the route when the server reports that the local copy is out of date.
        if (plannedRouteError.kind == PlannedRouteErrorKind.Conflict ||
            plannedRouteError.code == "PlannedRoute.StopsStale"
        ) {
            // This reload bypasses loadJob and the mutation check. A failure is ignored, so the
            // conflict error remains the one shown.
            scope.launch {
                repository.getAssignedRoute(plannedRouteId)
                    .onSuccess { details ->
                        _state.value = _state.value.copy(details = details, hasLoaded = true)
                    }
            }
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun clearPrepareResult() {
        _state.value = _state.value.copy(prepareResult = null)
    }

    fun clearApproveResult() {
        _state.value = _state.value.copy(approveResult = null)
    }

    fun dispose() {
        // Cancelling the scope stops running requests, and coroutines launched afterwards never
        // run, so the view model cannot be reused after this.
        scope.cancel()
    }
}
