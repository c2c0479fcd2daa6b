/*
 * Keeps the screen state for today's transport runs and drives it from a repository, a cache keyed
 * by session and date, and optional push and realtime sources. Each public call first checks
 * permission, online status and work already in flight. It then launches coroutines on one scope,
 * and these write new copies of TodayRunsUiState into a single StateFlow. A load fetches the
 * active run before page 1, each successful list load is saved to the cache, and offline mode or
 * failed reads fall back to that cache. Starting a run waits for any list request, re-reads every
 * loaded page, calls the repository and then reloads the active run; dispose closes the
 * subscription and cancels the scope.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.StartTransportRunResult
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.platformNow
import com.example.placeholder.data.realtime.RunAbsenceRealtimeContract
import com.example.placeholder.data.realtime.RunAbsenceRealtimeSubscription
import com.example.placeholder.data.repository.TodayRunsCache
import com.example.placeholder.data.repository.TransportRunsRepositoryContract
import com.example.placeholder.notifications.TransportAbsencePushCoordinator
import com.example.placeholder.settings.SharedAppSettings
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * serviceDate formats the local calendar date again on every call, so a long-lived instance asks
 * for the new day's runs after midnight. When realtime or absencePushes is null, no subscription
 * is made and no push-driven refresh happens. onRunStarted gets the started run id before the
 * state records the start.
 */
class TodayRunsViewModel(
    private val repository: TransportRunsRepositoryContract = SharedAppSettings.transportRunsRepository,
    private val sessionManager: SessionManager = SharedAppSettings.sessionManager,
    private val serviceDate: () -> String = {
        platformNow()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
            .toString()
    },
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val cache: TodayRunsCache = SharedAppSettings.todayRunsCache,
    private val realtime: RunAbsenceRealtimeContract? = null,
    private val absencePushes: TransportAbsencePushCoordinator? = null,
    private val onRunStarted: (String) -> Unit = {}
) {
    // SupervisorJob keeps one failed child coroutine from cancelling the others. With the default
    // Main dispatcher, each read-then-copy update of _state runs on that one thread.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Holds the single list request in flight (first load, refresh or next page). load, refresh,
    // loadNextPage and start all check or join it, so list writes don't interleave.
    private var requestJob: Job? = null
    // Subscription for the run whose details are open. It is replaced when another run is opened
    // and closed on dismiss or dispose.
    private var assignedRealtimeSubscription: RunAbsenceRealtimeSubscription? = null
    // Grows by one on each successful start, so every navigation event carries a new value even
    // when the same run is started again.
    private var navigationEventCounter = 0L

    private val _state = MutableStateFlow(TodayRunsUiState())
    val state: StateFlow<TodayRunsUiState> = _state

    init {
        absencePushes?.let { coordinator ->
            scope.launch {
                // drop(1) ignores the first value this collector receives, so only later push
                // states lead to refreshes.
                coordinator.state.drop(1).collect { pushState ->
                    val payload = pushState.latest ?: return@collect
                    // A push for another service date skips the list refresh. The open details can
                    // still be reloaded below.
                    if (payload.serviceDate == serviceDate())
                        refresh()
                    // If the pushed run is the one whose details are open, its details are fetched
                    // again so counts such as excused students stay current.
                    val openedRunId = _state.value.assignedDetails?.run?.transportRunId
                    if (openedRunId == payload.transportRunId)
                        refreshAssignedDetails(payload.transportRunId)
                }
            }
        }
    }

    fun load() {
        // Repeated calls during a request are ignored. refresh(false) lets request() show the
        // initial spinner only before the first load.
        if (requestJob?.isActive == true) return
        request(refresh = false)
    }

    fun refresh() {
        request(refresh = true)
    }

    fun loadNextPage() {
        val current = _state.value
        // Paging is refused while any request or start is running, when the last page is already
        // loaded, when offline, or without view permission.
        if (requestJob?.isActive == true || current.isLoadingMore || current.startingRunId != null ||
            !current.hasMore || !current.isOnline ||
            !sessionManager.hasPermission(VIEW_TRANSPORT_RUNS_PERMISSION)
        ) return
        val nextPage = current.pageNumber + 1
        // The session is captured before launching, so sameSession can drop a page that arrives
        // after a user or tenant switch.
        val requestedSession = sessionManager.currentSession()
        requestJob = scope.launch {
            _state.value = _state.value.copy(
                isLoadingMore = true,
                error = null
            )
            repository.getTodayPage(serviceDate(), nextPage, PAGE_SIZE)
                .onSuccess { page ->
                    if (!sameSession(requestedSession)) return@onSuccess
                    // A reply for a page other than the one requested is shown as an Unknown error
                    // and the list stays unchanged.
                    if (page.pageNumber != nextPage) {
                        _state.value = _state.value.copy(
                            isLoadingMore = false,
                            error = TransportRunError(
                                TransportRunErrorKind.Unknown
                            )
                        )
                        return@onSuccess
                    }
                    val existing = _state.value
                    // Changed totals mean items have shifted between pages, so appending would
                    // misalign. requestJob is the job running right now and is still active, so it
                    // must be cleared or request() would return at once; the list is then reloaded
                    // from page 1.
                    if (page.totalPages != existing.totalPages ||
                        page.totalCount != existing.totalCount
                    ) {
                        _state.value = existing.copy(isLoadingMore = false)
                        requestJob = null
                        request(refresh = true)
                        return@onSuccess
                    }
                    // Existing runs come first, so distinctBy keeps the copy already shown when an
                    // item has moved onto the next page. Each new item is marked against the
                    // active run before orderTodayRuns sets the order.
                    val runs = orderTodayRuns((existing.runs + page.items.orEmpty().map {
                        it.normalizeActive(existing.activeRun)
                    })
                        .distinctBy { it.id })
                    // The same timestamp goes to the cache and to lastUpdatedAtUtc, so the two stay
                    // in step.
                    val savedAt = platformNow().toString()
                    // Saved under the captured session, which sameSession has just confirmed is
                    // still current.
                    cache.save(
                        session = requestedSession,
                        serviceDate = serviceDate(),
                        runs = runs,
                        savedAtUtc = savedAt
                    )
                    // Clears isShowingCachedData, because the list now comes from the server.
                    _state.value = existing.copy(
                        isLoadingMore = false,
                        isShowingCachedData = false,
                        pageNumber = page.pageNumber,
                        pageSize = page.pageSize,
                        runs = runs,
                        lastUpdatedAtUtc = savedAt
                    )
                }
                .onFailure { error ->
                    if (sameSession(requestedSession)) {
                        // Failures that arrive after a session switch are dropped and leave that
                        // state untouched.
                        _state.value = _state.value.copy(
                            isLoadingMore = false,
                            error = error.toTransportRunError()
                        )
                    }
                }
        }
    }

    fun consumeActiveRunNavigation() {
        _state.value = _state.value.copy(
            activeRunNavigationEvent = null
        )
    }

    fun setOnline(isOnline: Boolean) {
        // reconnected is true only on an offline-to-online change, so calling setOnline(true)
        // again doesn't refresh a second time.
        val reconnected = isOnline && !_state.value.isOnline
        _state.value = _state.value.copy(isOnline = isOnline)
        if (!isOnline) {
            // Going offline restores the cache only when nothing is shown, so a list already
            // loaded from the server is kept. A cached active run replaces the current one only
            // when one exists, and error is cleared because offline shows through isOnline.
            if (_state.value.runs.isEmpty()) restoreCachedRuns()
            val cachedActive = repository.getCachedActive()
            _state.value = _state.value.copy(
                activeRun = cachedActive ?: _state.value.activeRun,
                error = null
            )
        }
        if (reconnected) refresh()
    }

    fun clearStartReasonRequest() {
        _state.value = _state.value.copy(
            startReasonRequestedRunId = null
        )
    }

    fun showAssignedDetails(transportRunId: String) {
        // Blank ids and taps made while another run's details are loading are ignored.
        if (transportRunId.isBlank() ||
            _state.value.loadingAssignedRunId != null
        ) return
        // Opening a different run closes the old subscription and clears the old details, so stale
        // data never sits under the new id. Reopening the same run keeps its details visible while
        // they reload.
        if (_state.value.assignedDetails?.run?.transportRunId != transportRunId) {
            assignedRealtimeSubscription?.close()
            assignedRealtimeSubscription = null
            _state.value = _state.value.copy(
                assignedDetails = null,
                assignedDetailsError = null
            )
        }
        if (!_state.value.isOnline) {
            _state.value = _state.value.copy(
                assignedDetailsError = TransportRunError(
                    TransportRunErrorKind.Offline
                )
            )
            return
        }
        _state.value = _state.value.copy(
            loadingAssignedRunId = transportRunId,
            assignedDetailsError = null
        )
        // subscribe is true only on this path, so a run gets one realtime subscription when
        // opened. Refreshes from pushes and realtime events reuse it.
        scope.launch { refreshAssignedDetails(transportRunId, subscribe = true) }
    }

    fun dismissAssignedDetails() {
        assignedRealtimeSubscription?.close()
        assignedRealtimeSubscription = null
        _state.value = _state.value.copy(
            assignedDetails = null,
            loadingAssignedRunId = null,
            assignedDetailsError = null
        )
    }

    private suspend fun refreshAssignedDetails(
        transportRunId: String,
        subscribe: Boolean = false
    ) {
        // A result is applied only while this run is still loading or open; a dismiss or switch in
        // between makes it fail the check. The new excused count is also copied into the matching
        // list item.
        repository.getAssignedDetails(transportRunId).onSuccess { details ->
            if (_state.value.loadingAssignedRunId != transportRunId &&
                _state.value.assignedDetails?.run?.transportRunId != transportRunId
            ) return@onSuccess
            val updatedCount = details.run.excusedStudentCount
            _state.value = _state.value.copy(
                runs = _state.value.runs.map { item ->
                    if (item.id == transportRunId) {
                        item.copy(
                            excusedStudentCount = updatedCount
                        )
                    } else {
                        item
                    }
                },
                loadingAssignedRunId = null,
                assignedDetails = details,
                assignedDetailsError = null
            )
            if (subscribe) {
                subscribeToAssignedRun(transportRunId)
            }
        }
        .onFailure { error ->
            if (_state.value.loadingAssignedRunId != transportRunId &&
                _state.value.assignedDetails?.run?.transportRunId != transportRunId
            ) return@onFailure
            // A failed reload keeps any details already shown and only sets the error.
            _state.value = _state.value.copy(
                loadingAssignedRunId = null,
                assignedDetailsError = error.toTransportRunError()
            )
        }
    }

    private fun subscribeToAssignedRun(transportRunId: String) {
        assignedRealtimeSubscription?.close()
        // Events for other runs are ignored, and each matching event reloads without subscribe so
        // this subscription isn't replaced. When realtime is null the field stays null.
        assignedRealtimeSubscription = realtime?.subscribe(scope, transportRunId) { event ->
            if (event.transportRunId == transportRunId) {
                scope.launch {
                    refreshAssignedDetails(transportRunId)
                }
            }
        }
    }

    private fun request(refresh: Boolean) {
        // Also blocked while a start is in progress, because start rewrites the list itself.
        if (requestJob?.isActive == true || _state.value.startingRunId != null) return
        // Without view permission, loading ends with a Forbidden error and hasLoaded set, so the
        // initial spinner goes away.
        if (!sessionManager.hasPermission(VIEW_TRANSPORT_RUNS_PERMISSION)) {
            _state.value = _state.value.copy(
                isInitialLoading = false,
                isRefreshing = false,
                hasLoaded = true,
                error = TransportRunError(TransportRunErrorKind.Forbidden)
            )
            return
        }
        // Offline, the cached list replaces the shown one; restoreCachedRuns leaves the state
        // alone if there is no entry for this session and date.
        if (!_state.value.isOnline) {
            restoreCachedRuns()
            val cachedActive = repository.getCachedActive()
            _state.value = _state.value.copy(
                activeRun = cachedActive ?: _state.value.activeRun,
                isInitialLoading = false,
                isRefreshing = false,
                hasLoaded = true,
                error = null
            )
            return
        }
        requestJob = scope.launch {
            // Example: load() before any data gives isInitialLoading true and isRefreshing false,
            // while refresh() gives isRefreshing true.
            _state.value = _state.value.copy(
                isInitialLoading = !refresh && !_state.value.hasLoaded,
                isRefreshing = refresh,
                error = null
            )
            // The active run is fetched first so loadTodayRuns can mark the matching summary
            // Active. If this fetch fails, the list is not fetched and finishError runs.
            repository.getActive().onSuccess { active ->
                _state.value = _state.value.copy(
                    activeRun = active,
                    awaitingActiveRunDetails = false
                )
                loadTodayRuns(active)
            }.onFailure(::finishError)
        }
    }

    private suspend fun loadTodayRuns(
        active: ActiveTransportRunDetails?
    ) {
        // Only page 1 is fetched, so the list and pagination are reset and later pages return only
        // through loadNextPage.
        repository.getTodayPage(serviceDate(), 1, PAGE_SIZE)
            .onSuccess { page ->
                val runs = orderTodayRuns(page.items.orEmpty()
                    .map { it.normalizeActive(active) })
                val savedAt = platformNow().toString()
                cache.save(
                    session = sessionManager.currentSession(),
                    serviceDate = serviceDate(),
                    runs = runs,
                    savedAtUtc = savedAt
                )
                _state.value = _state.value.copy(
                    runs = runs,
                    activeRun = active,
                    awaitingActiveRunDetails = false,
                    pageNumber = page.pageNumber,
                    pageSize = page.pageSize,
                    totalCount = page.totalCount,
                    totalPages = page.totalPages,
                    isInitialLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    error = null,
                    isShowingCachedData = false,
                    lastUpdatedAtUtc = savedAt,
                    hasLoaded = true
                )
            }
            .onFailure(::finishError)
    }

    fun start(
        transportRunId: String,
        startExceptionReason: String? = null
    ) {
        val current = _state.value
        // Only one start runs at a time, and none while a run is already active.
        if (current.startingRunId != null || current.activeRun != null) return
        if (!current.isOnline) {
            _state.value = current.copy(
                error = TransportRunError(TransportRunErrorKind.Offline)
            )
            return
        }
        if (!sessionManager.hasPermission(OPERATE_TRANSPORT_RUNS_PERMISSION)) {
            _state.value = current.copy(
                error = TransportRunError(TransportRunErrorKind.Forbidden)
            )
            return
        }
        // The first reason check uses the list already shown. A run missing from it is checked
        // again after the fresh reload.
        val targetRun = current.runs.firstOrNull {
            it.id == transportRunId
        }
        if (targetRun?.startExceptionReasonRequired == true &&
            startExceptionReason.isNullOrBlank()
        ) {
            // Setting startReasonRequestedRunId lets the UI ask for a reason;
            // clearStartReasonRequest resets it.
            _state.value = current.copy(
                error = TransportRunError(
                    kind = TransportRunErrorKind.BadRequest,
                    errorCode = "TransportRun.StartExceptionReasonRequired",
                    displayMessage = "يلزم توضيح سبب بدء الرحلة خارج النافذة المحددة."
                ),
                startReasonRequestedRunId = transportRunId
            )
            return
        }
        // startingRunId is set before launching, so request() and loadNextPage stay blocked until
        // the start finishes.
        _state.value = current.copy(
            startingRunId = transportRunId,
            error = null
        )
        scope.launch {
            // Waiting for the list request in flight stops its later write from overwriting the
            // reloaded list.
            requestJob?.join()
            // On failure startingRunId is cleared first, or every later list request would stay
            // blocked.
            val freshRuns = orderTodayRuns(refreshLoadedTodayPages().getOrElse { error ->
                _state.value = _state.value.copy(startingRunId = null)
                finishError(error)
                return@launch
            })
            val savedAt = platformNow().toString()
            cache.save(
                session = sessionManager.currentSession(),
                serviceDate = serviceDate(),
                runs = freshRuns,
                savedAtUtc = savedAt
            )
            _state.value = _state.value.copy(
                runs = freshRuns,
                isShowingCachedData = false,
                lastUpdatedAtUtc = savedAt
            )
            val freshTargetRun = freshRuns.firstOrNull {
                it.id == transportRunId
            }
            // The fresh data may now require a reason, so the UI is asked for one without setting
            // an error.
            if (freshTargetRun?.startExceptionReasonRequired == true &&
                startExceptionReason.isNullOrBlank()
            ) {
                _state.value = _state.value.copy(
                    startingRunId = null,
                    startReasonRequestedRunId = transportRunId
                )
                return@launch
            }
            // The reason is trimmed and a blank one is sent as null. For example, "  late "
            // becomes "late" and "   " becomes null.
            repository.start(
                transportRunId,
                startExceptionReason?.trim()?.takeIf(String::isNotEmpty)
            ).onFailure { error ->
                val runError = error.toTransportRunError()
                // The mapped error is what the user sees, while the raw errorCode decides the
                // follow-up below.
                val mapped = runError.forStartOperation()
                _state.value = _state.value.copy(
                    startingRunId = null,
                    error = mapped,
                    startReasonRequestedRunId =
                        transportRunId.takeIf {
                            runError.errorCode ==
                                "TransportRun.StartExceptionReasonRequired"
                        }
                )
                // After a failure: an already-active run is loaded; a missing run is removed and
                // the list refreshed; access denied or any Conflict refreshes to match the server.
                when (runError.errorCode) {
                    "TransportRun.SupervisorAlreadyHasActiveRun" ->
                        reconcileExistingActiveRun(mapped)

                    "TransportRun.NotFound" -> {
                        _state.value = _state.value.copy(
                            runs = _state.value.runs.filterNot {
                                it.id == transportRunId
                            }
                        )
                        refresh()
                    }

                    "TransportRun.SupervisorAccessDenied" ->
                        refresh()

                    else ->
                        if (runError.kind == TransportRunErrorKind.Conflict)
                            refresh()
                }
            }
            .onSuccess { started ->
                onRunStarted(started.transportRunId)
                navigationEventCounter += 1
                // awaitingActiveRunDetails stays true until loadStartedRun gets the active run
                // from the server.
                _state.value = _state.value.copy(
                    awaitingActiveRunDetails = true,
                    startingRunId = null,
                    startReasonRequestedRunId = null,
                    activeRunNavigationEvent =
                        navigationEventCounter
                )
                loadStartedRun(started)
            }
        }
    }

    private suspend fun refreshLoadedTodayPages(): Result<List<TransportRunSummary>> {
        // At least page 1 is read even when nothing was loaded. Example: with pageNumber 3, pages
        // 1 to 3 are read, ending sooner if a page reports itself as the last one.
        val pageCount = _state.value.pageNumber.coerceAtLeast(1)
        val runs = mutableListOf<TransportRunSummary>()
        var expectedTotalCount: Int? = null
        var expectedTotalPages: Int? = null
        for (page in 1..pageCount) {
            val result = repository.getTodayPage(
                serviceDate(),
                page,
                PAGE_SIZE
            )
            // The first failed page aborts the reload and the pages already read are discarded.
            result.exceptionOrNull()?.let {
                return Result.failure(it)
            }
            val pageData = result.getOrThrow()
            if (pageData.pageNumber != page) {
                return Result.failure(
                    IllegalStateException(
                        "Today-runs page does not match the requested page."
                    )
                )
            }
            // Page 1 fixes the expected totals. A later page with different totals fails the
            // reload, since items may have moved between pages.
            val totalCount = expectedTotalCount
            val totalPages = expectedTotalPages
            if (totalCount != null && totalPages != null) {
                if (
                    pageData.totalCount != totalCount ||
                    pageData.totalPages != totalPages
                ) {
                    return Result.failure(
                        IllegalStateException(
                            "Today-runs pagination changed while refreshing."
                        )
                    )
                }
            } else {
                expectedTotalCount = pageData.totalCount
                expectedTotalPages = pageData.totalPages
            }
            runs += pageData.items.orEmpty()
            // Stops once the server reports this page as the last. For example, if only 2 pages
            // remain, page 3 is not requested.
            if (page >= pageData.totalPages) {
                break
            }
        }
        return Result.success(runs.distinctBy { it.id })
    }

    private suspend fun loadStartedRun(
        result: StartTransportRunResult
    ) {
        // awaitingActiveRunDetails stays true when the server has not yet reported the started run
        // as active.
        repository.getActive().onSuccess { active ->
            _state.value = _state.value.copy(
                activeRun = active,
                awaitingActiveRunDetails = active == null,
                runs = _state.value.runs.map { run ->
                    if (run.id == result.transportRunId) {
                        // The start result's status, phase and start time are copied into the list
                        // right away; loadTodayRuns then replaces the list with a fresh page 1.
                        run.copy(
                            status = result.status,
                            phase = result.phase,
                            startedAtUtc = result.startedAtUtc
                        )
                    } else run
                },
                startingRunId = null,
                hasLoaded = true
            )
            loadTodayRuns(active)
        }.onFailure {
                // The start itself succeeded, so the list is still patched, a Sync error is shown
                // and the active run is fetched once more.
                _state.value = _state.value.copy(
                    startingRunId = null,
                    runs = _state.value.runs.map { run ->
                        if (run.id == result.transportRunId) {
                            run.copy(
                                status = result.status,
                                phase = result.phase,
                                startedAtUtc = result.startedAtUtc
                            )
                        } else run
                    },
                    error = TransportRunError(TransportRunErrorKind.Sync)
                )
                reloadActiveRunAfterSuccessfulStart()
            }
    }

    private suspend fun reloadActiveRunAfterSuccessfulStart() {
        // If this retry fails too, the Sync error stays and no further retry is made.
        val activeResult = repository.getActive()
        if (activeResult.isFailure) {
            _state.value = _state.value.copy(
                hasLoaded = true,
                error = TransportRunError(
                    TransportRunErrorKind.Sync
                )
            )
        } else {
            val active = activeResult.getOrThrow()
            _state.value = _state.value.copy(
                activeRun = active,
                awaitingActiveRunDetails = active == null,
                hasLoaded = true,
                error = null
            )
            // The list reloads only when an active run comes back. With null,
            // awaitingActiveRunDetails stays true and the patched list is kept.
            active?.let { loadTodayRuns(it) }
        }
    }

    private suspend fun reconcileExistingActiveRun(
        startError: TransportRunError
    ) {
        // The navigation event is cleared so the UI doesn't open a run this call did not start. If
        // this fetch fails, the start error set earlier stays.
        repository.getActive().onSuccess { active ->
            _state.value = _state.value.copy(
                activeRun = active,
                awaitingActiveRunDetails = false,
                hasLoaded = true,
                error = startError,
                activeRunNavigationEvent = null
            )
        }
    }

    private fun finishError(error: Throwable) {
        // For temporary read failures, a cached active run replaces the current one when the cache
        // has one.
        if (error.isTemporaryRunReadFailure()) {
            val cachedActive = repository.getCachedActive()
            _state.value = _state.value.copy(
                activeRun = cachedActive ?: _state.value.activeRun
            )
        }
        // The cache is used only when nothing is shown, so a loaded list survives a failed
        // refresh.
        if (_state.value.runs.isEmpty()) restoreCachedRuns()
        _state.value = _state.value.copy(
            isInitialLoading = false,
            isRefreshing = false,
            isLoadingMore = false,
            hasLoaded = _state.value.hasLoaded,
            error = error.toTransportRunError()
        )
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun dispose() {
        assignedRealtimeSubscription?.close()
        // After cancel, coroutines launched on this scope are cancelled, so the instance can't be
        // reused.
        scope.cancel()
    }

    private fun restoreCachedRuns() {
        val cached = cache.read(
            session = sessionManager.currentSession(),
            serviceDate = serviceDate()
        ) ?: return
        // Ceiling division: for example, 23 cached runs with PAGE_SIZE 10 give (23 + 9) / 10 = 3
        // pages, and an empty cache gives 0.
        val totalPages =
            if (cached.runs.isEmpty()) 0
            else (cached.runs.size + PAGE_SIZE - 1) / PAGE_SIZE
        // The cache holds every page loaded so far, so the last page counts as loaded.
        _state.value = _state.value.copy(
            runs = orderTodayRuns(cached.runs),
            pageNumber = totalPages,
            pageSize = PAGE_SIZE,
            totalCount = cached.runs.size,
            totalPages = totalPages,
            isShowingCachedData = true,
            lastUpdatedAtUtc = cached.savedAtUtc,
            hasLoaded = true
        )
    }

    // A summary whose id matches the active run is forced to Active with that run's phase and
    // start time. With a null active run, every summary is returned unchanged.
    private fun TransportRunSummary.normalizeActive(
        active: ActiveTransportRunDetails?
    ): TransportRunSummary =
        if (active?.transportRunId == id) {
            copy(
                status = TransportRunStatus.Active,
                phase = active.phase,
                startedAtUtc = active.startedAtUtc
            )
        } else {
            this
        }

    // Only user account and tenant are compared. No session at capture and none now also count as
    // the same, since null equals null.
    private fun sameSession(expected: AuthSession?): Boolean {
        val current = sessionManager.currentSession()
        return current?.let { it.userAccountId to it.tenantId } ==
            expected?.let { it.userAccountId to it.tenantId }
    }

    private companion object {
        /**
         * Used for every page request and to rebuild page counts from the cached list.
         */
        const val PAGE_SIZE = 10
    }
}
