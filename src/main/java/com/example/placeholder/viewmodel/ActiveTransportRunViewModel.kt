/*
 * Keeps the screen state of the signed-in user's active transport run in one state flow, built
 * from server reads, a local cache and queued student events. `load` reads the active run, with a
 * short start-grace retry and an optional route snapshot. It then replays Pending and Syncing
 * outbox events over `serverRunSnapshot` and starts the location and manual-event syncs. Boarding
 * and exit taps, location pings and exit explanations are queued and sent while online, and
 * `setOnline` and `onForeground` trigger the flushes. Completion runs through a requirements
 * check, an optional vehicle QR scan and a final call, with `pendingCompletionAttempt` carried
 * across those steps, and revision counters drop results of superseded reads.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentState
import com.example.placeholder.data.models.ManualEventDeliveryPath
import com.example.placeholder.data.models.ManualEventOutboxStatus
import com.example.placeholder.data.models.ManualStudentCandidate
import com.example.placeholder.data.models.ManualStudentEvent
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.ManualStudentEventType
import com.example.placeholder.data.models.OfflineEventsBatchRequest
import com.example.placeholder.data.models.OfflineStudentEventResult
import com.example.placeholder.data.models.OperationalOrderSource
import com.example.placeholder.data.models.RecordManualStudentEventResult
import com.example.placeholder.data.models.RecordNfcTapRequest
import com.example.placeholder.data.models.RecordRunLocationBatchRequest
import com.example.placeholder.data.models.RunLocationPing
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.data.models.withRunSnapshot
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.platformNow
import com.example.placeholder.data.realtime.RunAbsenceRealtimeContract
import com.example.placeholder.data.realtime.RunAbsenceRealtimeSubscription
import com.example.placeholder.data.repository.ActiveRunTrackingSession
import com.example.placeholder.data.repository.DirectManualEventRepositoryContract
import com.example.placeholder.data.repository.ExitLocationExplanationDraft
import com.example.placeholder.data.repository.ExitLocationExplanationOutbox
import com.example.placeholder.data.repository.LocationEventsOutbox
import com.example.placeholder.data.repository.ManualEventOutboxSyncer
import com.example.placeholder.data.repository.ManualEventsOutbox
import com.example.placeholder.data.repository.ManualStudentCandidatesCache
import com.example.placeholder.data.repository.OfflineEventsRepositoryContract
import com.example.placeholder.data.repository.RoadGeometryCache
import com.example.placeholder.data.repository.TransportRunsRepository
import com.example.placeholder.data.repository.TransportRunsRepositoryContract
import com.example.placeholder.notifications.TransportAbsencePushCoordinator
import com.example.placeholder.settings.SharedAppSettings
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.time.Instant

/**
 * Most dependencies default to shared instances from `SharedAppSettings`, and the nullable ones
 * switch features off when absent. With no `realtime` or `absencePushes`, nothing reloads on run
 * updates. A non-null `trackingSession` takes over location status, submission and flushing, so
 * the local location outbox path is skipped. `expectedActiveRunId` feeds the start-grace retries
 * in `loadActiveRunWithStartGrace` and the location run id fallback. `manualEventNow` is handed
 * only to the manual syncer, while this class stamps its own records with `platformNow()`.
 */
class ActiveTransportRunViewModel(
    internal val repository: TransportRunsRepositoryContract =
        SharedAppSettings.transportRunsRepository,
    internal val sessionManager: SessionManager = SharedAppSettings.sessionManager,
    private val outbox: ManualEventsOutbox = SharedAppSettings.manualEventsOutbox,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    internal val locationOutbox: LocationEventsOutbox = SharedAppSettings.locationEventsOutbox,
    private val offlineEventsRepository: OfflineEventsRepositoryContract? = null,
    manualEventNow: () -> Instant = { platformNow() },
    private val manualStudentCandidatesCache: ManualStudentCandidatesCache =
        SharedAppSettings.manualStudentCandidatesCache,
    private val roadGeometryCache: RoadGeometryCache = SharedAppSettings.roadGeometryCache,
    private val exitLocationExplanationOutbox: ExitLocationExplanationOutbox =
        SharedAppSettings.exitLocationExplanationOutbox,
    private val realtime: RunAbsenceRealtimeContract? = null,
    private val absencePushes: TransportAbsencePushCoordinator? = null,
    private val expectedActiveRunId: () -> String? = { null },
    private val trackingSession: ActiveRunTrackingSession? = null,
) {
    // Every update replaces the whole value with a `copy` of the current one, so fields a method
    // does not name keep their previous values. `load` and the permission failure are the
    // exception: a missing view permission resets everything to a fresh `ActiveRunUiState`.
    internal val _state = MutableStateFlow(ActiveRunUiState())
    val state: StateFlow<ActiveRunUiState> = _state

    // `SupervisorJob` keeps one failed child coroutine from cancelling the others, such as a
    // failed location flush stopping a manual-event sync. Every coroutine here is launched in this
    // scope, and `dispose` cancels it.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // The syncer sends queued manual events either in offline batches or one by one, using the
    // record's delivery path. It is the only place where the two delivery routes are wired to
    // repositories.
    private val manualSyncer = ManualEventOutboxSyncer(
        outbox = outbox,
        offlineRepository = offlineEventsRepository ?: object
            : OfflineEventsRepositoryContract {
            // The shared repository is read from `SharedAppSettings` on each `submit` call, not
            // captured when the view model is built.
            override suspend fun submit(
                request: OfflineEventsBatchRequest,
            ) = SharedAppSettings.offlineEventsRepository.submit(request)
        },
        directRepository = object : DirectManualEventRepositoryContract {
            override suspend fun submit(
                event: ManualStudentEvent,
            ): Result<RecordManualStudentEventResult> {
                // Direct delivery works only with `TransportRunsRepository`. Any other
                // implementation throws from inside `submit`.
                val api = repository as? TransportRunsRepository
                    ?: error("Unexpected transport run repository implementation.")
                return api.recordManualEvent(event)
            }
        },
        now = manualEventNow,
    )
    // While this job is active, further `load` calls return at once. They are dropped rather than
    // queued, so a load requested mid-flight does not run again afterwards.
    private var loadJob: Job? = null
    // `load`, `reconcileManualEventBatch` and `reconcileActive` each take the next value and apply
    // their response only if the value is still current. For example, `load` takes 4, then a
    // reconcile starts and takes 5, so a `load` response arriving later sees 4 != 5 and is
    // ignored.
    private var activeRequestRevision = 0L
    // This counter only grows, so each completion puts a new value into
    // `completionNavigationEvent`. Two completions in a row therefore still differ, even after
    // `consumeCompletionNavigation` has set it back to null.
    private var completionEventCounter = 0L
    // Each reopening of the scanner gets a new revision, so a second scan request for the same run
    // and vehicle is a distinct `VehicleQrScanRequest` value.
    private var completionScanRevision = 0L
    // Like the other job handles below, it is checked with `isActive` so that only one sync of
    // that kind runs at a time.
    private var manualSyncJob: Job? = null
    // Holds the delayed re-sync scheduled by `schedulePendingManualEventRetry`. `setOnline(true)`
    // cancels it because a sync starts at once anyway.
    private var manualRetryJob: Job? = null
    private var locationFlushJob: Job? = null
    private var explanationSyncJob: Job? = null
    // Keeps the `clientEventId` of the last delay notice, so resending the same run, minutes and
    // reason reuses that id instead of creating a new one.
    private var pendingDelayNoticeAttempt: PendingDelayNoticeAttempt? = null
    // Survives across the requirements check, the QR scan and the final completion call.
    // `clearPendingCompletion` or a run mismatch resets it.
    private var pendingCompletionAttempt: PendingCompletionAttempt? = null
    // Holds the run as read from the server or the cache, without local events applied.
    // `rebuildManualEventState` replays outbox events over it. It is set to null after a local
    // completion so the finished run cannot be rebuilt into view.
    internal var serverRunSnapshot: ActiveTransportRunDetails? = null
    private var realtimeSubscription: RunAbsenceRealtimeSubscription? = null
    // Holds the run id the realtime subscription belongs to; push and realtime updates reload only
    // when their run id equals it. It is set even when `realtime` is null, so absence pushes still
    // match.
    internal var realtimeRunId: String? = null
    // Remembers server event ids that have already raised an exit-location alert. `add` returns
    // false for a repeat, so each id alerts at most once while this instance lives, whether it
    // came from sync or NFC.
    private val shownExitLocationEventIds = linkedSetOf<String>()
    // Both collectors run for the whole life of `scope` and stop only when `dispose` cancels it.
    init {
        if (trackingSession != null) {
            scope.launch {
                // Each tracking state emission overwrites `locationStatus`, so with a session
                // attached the status is always the session's, not one computed here.
                trackingSession.state.collect { tracking ->
                    _state.value = _state.value.copy(
                        locationStatus = tracking.status.toRunLocationStatus(),
                    )
                }
            }
        }
        if (absencePushes != null) {
            scope.launch {
                // A push for any other run than the one currently subscribed to is ignored. A
                // matching push calls `load`, which itself returns early while a load is already
                // running.
                absencePushes.updates.collect { update ->
                    if (update.transportRunId == realtimeRunId) load()
                }
            }
        }
    }

    // Checks the view permission, then the connection: offline it shows only the cached run, and
    // online it reads the server in a coroutine guarded by `loadJob`.
    fun load() {
        if (loadJob?.isActive == true) return
        // Without the view permission the whole state is replaced, not copied, so any displayed
        // run, sync problems and candidates are dropped.
        if (
            !sessionManager.hasPermission(VIEW_TRANSPORT_RUNS_PERMISSION)
        ) {
            _state.value = ActiveRunUiState(
                hasLoaded = true,
                error = TransportRunError(TransportRunErrorKind.Forbidden),
            )
            return
        }
        // Offline no request is made. `restoreCachedActiveRun` shows the cached run, or an offline
        // error if none is cached.
        if (!state.value.isOnline) {
            restoreCachedActiveRun()
            return
        }

        loadJob = scope.launch {
            // `isLoading` is true only before the first completed load, so later refreshes keep
            // the current run on screen. Old errors are cleared before the read starts.
            _state.value = _state.value.copy(
                isLoading = !_state.value.hasLoaded,
                error = null,
                operationError = null,
            )
            // The prefix increment gives this load its own revision before any suspension point,
            // so a reconcile started during the request supersedes it.
            val revision = ++activeRequestRevision
            // The revision is checked twice, before and after the optimistic snapshot fetch,
            // because a newer read may start during either request. The snapshot is fetched only
            // when the active run came without stops. If that fetch fails, the run is kept as
            // returned and the failure is shown as `routeSnapshotError` instead of failing the
            // load. A pending completion or delay notice that belongs to a different run, or to no
            // run, is discarded here.
            loadActiveRunWithStartGrace().fold(
                onSuccess = { activeRun ->
                    if (revision != activeRequestRevision) return@fold
                    val previousRun = _state.value.run
                    val snapshotResult = activeRun
                        ?.takeIf { it.stops == null }
                        ?.let { run -> repository.getRunSnapshot(run.transportRunId) }
                    if (revision != activeRequestRevision) return@fold
                    val authoritativeRun = activeRun?.let { run ->
                        snapshotResult?.getOrNull()
                            ?.let { snapshot -> run.withRunSnapshot(snapshot) } ?: run
                    }
                    pendingCompletionAttempt
                        ?.takeIf { attempt ->
                            authoritativeRun == null ||
                                attempt.transportRunId != authoritativeRun.transportRunId
                        }
                        ?.also { clearPendingCompletion() }
                    val delayNoticeDiscarded = pendingDelayNoticeAttempt
                        ?.takeIf { attempt ->
                            attempt.transportRunId != authoritativeRun?.transportRunId
                        } != null
                    if (delayNoticeDiscarded) pendingDelayNoticeAttempt = null
                    serverRunSnapshot = authoritativeRun
                    switchRealtimeSubscription(authoritativeRun?.transportRunId)
                    _state.value = _state.value.copy(
                        run = authoritativeRun,
                        isLoading = false,
                        hasLoaded = true,
                        routeSnapshotError = snapshotResult?.exceptionOrNull()?.toTransportRunError(),
                        locationStatus = when {
                            // A tracking session decides the status outright. Otherwise no run
                            // means Inactive, queued pings for this run mean PendingSync, and in
                            // any other case the previous status is kept.
                            trackingSession != null -> trackingSession.state.value.status
                                .toRunLocationStatus()
                            authoritativeRun == null -> RunLocationStatus.Inactive
                            // `all()` covers pings of every run, so the filter keeps only this
                            // run's pings. For example, two queued pings for this run give
                            // PendingSync even if the last status was Live.
                            locationOutbox.all().any {
                                it.transportRunId == authoritativeRun.transportRunId
                            } -> RunLocationStatus.PendingSync
                            else -> _state.value.locationStatus
                        },
                        canRecordAttendance = authoritativeRun?.status ==
                            TransportRunStatus.Active &&
                            sessionManager.hasPermission(OPERATE_TRANSPORT_RUNS_PERMISSION),
                        isSendingDelayNotice = if (delayNoticeDiscarded) false
                        else _state.value.isSendingDelayNotice,
                        delayNoticeError = if (delayNoticeDiscarded) null
                        else _state.value.delayNoticeError,
                        delayNoticeResult = if (delayNoticeDiscarded) null
                        else _state.value.delayNoticeResult,
                    )
                    if (previousRun?.transportRunId != authoritativeRun?.transportRunId) {
                        // Candidates belong to one run, so they are cleared whenever the run id
                        // changes, including from no run to a run and from a run to none.
                        clearManualStudentCandidatesState()
                    }
                    if (authoritativeRun == null) {
                        clearManualEventState()
                        clearManualStudentCandidatesState()
                    } else {
                        // The rebuild runs first because `restoreManualStudentCandidates` filters
                        // against `_state.value.run`. That way students added by queued local
                        // events are already on the list and are not offered again.
                        rebuildManualEventState()
                        restoreManualStudentCandidates(authoritativeRun.transportRunId)
                        if (state.value.isOnline) {
                            // The cached candidates restored just before stay visible until this
                            // fetch replaces them. If the fetch fails they remain, with an error
                            // beside them.
                            loadManualStudentCandidates(authoritativeRun.transportRunId)
                        }
                        // Once a run is confirmed, queued location pings and manual events for it
                        // are sent.
                        flushLocationOutbox()
                        syncManualEvents()
                    }
                    if (authoritativeRun == null) {
                        // The run was shown before but the server no longer returns one, so it
                        // ended elsewhere. The summary is built from `previousRun`, the last run
                        // displayed before this load.
                        previousRun?.let { emitCompletion(it, completedRemotely = true) }
                    }
                },
                onFailure = { error ->
                    if (revision != activeRequestRevision) return@fold
                    if (
                        error.isTemporaryRunReadFailure() &&
                        restoreCachedActiveRun()
                    ) {
                        // A temporary failure falls back to the cache and stops here only when a
                        // cached run exists. With no cache, `restoreCachedActiveRun` writes its
                        // offline error and returns false, and the code below then replaces that
                        // error with the mapped read error.
                        return@fold
                    }
                    val transportError = error.toTransportRunError()
                    _state.value = if (_state.value.run == null) {
                        // With nothing on screen the failure becomes the screen-level `error`.
                        _state.value.copy(
                            isLoading = false,
                            hasLoaded = true,
                            error = transportError,
                        )
                    } else {
                        // A run is already shown, so it stays, and the failure is reported as an
                        // operation error marked as a refresh failure.
                        _state.value.copy(
                            isLoading = false,
                            operationError = transportError.copy(
                                source = TransportRunErrorSource.Refresh,
                            ),
                        )
                    }
                },
            )
        }
    }

    // Same guards and behavior as `load`, including the skip while a load is running.
    fun refresh() = load()

    /**
     * When a run is expected but not loaded yet, retries the active-run read a
     * few times with a short delay; otherwise a single request is made.
     */
    private suspend fun loadActiveRunWithStartGrace() =
        repository.getActive().let { initial ->
            val expectedRunId = expectedActiveRunId()
            // The grace retries apply only when a non-blank run id is expected and no run is
            // displayed yet. In every other case the first result is returned as is.
            if (expectedRunId.isNullOrBlank() || _state.value.run != null) initial
            else {
                var result = initial
                // The loop always runs its full count, but only the iterations that still see a
                // successful null result delay and read again. For example, with results null,
                // null, then a run, two extra reads happen and the rest do nothing. A failure also
                // stops further reads and is returned.
                repeat(ACTIVE_RUN_START_GRACE_RETRIES) {
                    val shouldRetry = result.isSuccess && result.getOrNull() == null
                    if (shouldRetry) {
                        delay(ACTIVE_RUN_START_GRACE_DELAY_MS)
                        result = repository.getActive()
                    }
                }
                result
            }
        }

    // Keeps at most one realtime subscription, always for the run id last passed in.
    private fun switchRealtimeSubscription(transportRunId: String?) {
        // Same id, or null again, keeps the current subscription untouched, so repeated loads of
        // one run do not resubscribe.
        if (realtimeRunId == transportRunId) return
        // The old subscription is closed before the id changes, so no update for the previous run
        // can trigger a reload.
        realtimeSubscription?.close()
        realtimeSubscription = null
        realtimeRunId = transportRunId
        if (transportRunId != null) {
            // A realtime update reloads only if it still matches `realtimeRunId` when it arrives,
            // so late updates for a run that was switched away are ignored.
            realtimeSubscription = realtime?.subscribe(scope, transportRunId) { update ->
                if (update.transportRunId == realtimeRunId) load()
            }
        }
    }

    // Returns true only when a cached run was put on screen. Callers such as `load` use false to
    // fall through to their own error handling.
    private fun restoreCachedActiveRun(): Boolean {
        val cached = repository.getCachedActive()
        if (cached == null) {
            // This is a `copy`, so a run already on screen stays visible while the offline error
            // is shown.
            _state.value = _state.value.copy(
                isLoading = false,
                hasLoaded = true,
                error = TransportRunError(
                    kind = TransportRunErrorKind.Offline,
                    displayMessage =
                        "لا توجد تفاصيل رحلة محفوظة على هذا الجهاز. افتحي الرحلة مرة واحدة عند توفر الاتصال.",
                ),
            )
            return false
        }

        // The cached run becomes the base for replaying queued events, just as a server read
        // would. This path does not switch the realtime subscription or start any sync.
        serverRunSnapshot = cached
        _state.value = _state.value.copy(
            run = cached,
            isLoading = false,
            hasLoaded = true,
            error = null,
            operationError = null,
            canRecordAttendance = cached.status == TransportRunStatus.Active &&
                sessionManager.hasPermission(OPERATE_TRANSPORT_RUNS_PERMISSION),
        )
        // Queued local events are replayed over the cached run before candidates are restored, so
        // candidates are filtered against the updated student list.
        rebuildManualEventState()
        restoreManualStudentCandidates(cached.transportRunId)
        return true
    }

    // Without a displayed run it does nothing. Offline it reloads candidates from the cache, and
    // online it fetches them from the server.
    fun refreshManualStudentCandidates() {
        val transportRunId = _state.value.run?.transportRunId ?: return
        if (!state.value.isOnline) {
            restoreManualStudentCandidates(transportRunId)
            return
        }
        scope.launch { loadManualStudentCandidates(transportRunId) }
    }

    // Validates in a fixed order: run shown, not already sending, online, run Active, operate
    // permission, minutes, then reason. The first failing check sets `delayNoticeError` and
    // returns.
    fun sendDelayNotice(delayMinutes: Int, reason: String) {
        val currentState = _state.value
        val run = currentState.run ?: return
        // While a send is in flight, repeated taps are ignored rather than reported.
        if (currentState.isSendingDelayNotice) return
        if (!currentState.isOnline) {
            _state.value = currentState.copy(
                delayNoticeError = delayNoticeError(TransportRunErrorKind.Offline),
            )
            return
        }
        if (run.status != TransportRunStatus.Active) {
            _state.value = currentState.copy(
                delayNoticeError = delayNoticeError(
                    TransportRunErrorKind.Conflict,
                    "TransportRunDelay.ActiveRunRequired",
                ),
            )
            return
        }
        if (!sessionManager.hasPermission(OPERATE_TRANSPORT_RUNS_PERMISSION)) {
            _state.value = currentState.copy(
                delayNoticeError = delayNoticeError(
                    TransportRunErrorKind.Forbidden,
                    "TransportRun.SupervisorAccessDenied",
                ),
            )
            return
        }

        val normalizedReason = reason.trim()
        // Accepts 1 to 1440 minutes inclusive; 0 or 1441 set InvalidDuration.
        if (delayMinutes !in 1..1440) {
            _state.value = currentState.copy(
                delayNoticeError = delayNoticeError(
                    TransportRunErrorKind.BadRequest,
                    "TransportRunDelay.InvalidDuration",
                ),
            )
            return
        }
        // The length is checked after trimming, so a reason of only spaces has length 0 and is
        // rejected.
        if (normalizedReason.length !in 1..500) {
            _state.value = currentState.copy(
                delayNoticeError = delayNoticeError(
                    TransportRunErrorKind.BadRequest,
                    "TransportRunDelay.InvalidReason",
                ),
            )
            return
        }

        // A retry with the same run, minutes and trimmed reason reuses the stored attempt and its
        // `clientEventId`. Changing any of the three creates a new attempt with a new id.
        val attempt = pendingDelayNoticeAttempt
            ?.takeIf {
                it.transportRunId == run.transportRunId &&
                    it.delayMinutes == delayMinutes &&
                    it.reason == normalizedReason
            }
            ?: PendingDelayNoticeAttempt(
                transportRunId = run.transportRunId,
                clientEventId = newUuid(),
                delayMinutes = delayMinutes,
                reason = normalizedReason,
            )
        pendingDelayNoticeAttempt = attempt
        _state.value = currentState.copy(
            isSendingDelayNotice = true,
            delayNoticeResult = null,
            delayNoticeError = null,
        )

        // The result is applied only if this attempt is still the pending one. After
        // `discardDelayNoticeAttempt` or a `load` that dropped it, a late response changes
        // nothing.
        scope.launch {
            repository.createDelayNotice(
                transportRunId = attempt.transportRunId,
                clientEventId = attempt.clientEventId,
                delayMinutes = attempt.delayMinutes,
                reason = attempt.reason,
            ).fold(
                onSuccess = { result ->
                    if (pendingDelayNoticeAttempt == attempt) {
                        // Clearing the attempt on success means the next identical notice gets a
                        // fresh id. On failure the attempt is kept, so a retry reuses the same id.
                        pendingDelayNoticeAttempt = null
                        _state.value = _state.value.copy(
                            isSendingDelayNotice = false,
                            delayNoticeError = null,
                            delayNoticeResult = result,
                        )
                    }
                },
                onFailure = { error ->
                    if (pendingDelayNoticeAttempt == attempt) {
                        val transportError = error.toTransportRunError()
                        _state.value = _state.value.copy(
                            isSendingDelayNotice = false,
                            delayNoticeError = delayNoticeError(
                                transportError.kind,
                                transportError.errorCode,
                                transportError,
                            ),
                        )
                    }
                },
            )
        }
    }

    // Has no effect while a send is running, so the in-flight attempt cannot be dropped under it.
    fun discardDelayNoticeAttempt() {
        val state = _state.value
        if (state.isSendingDelayNotice) return
        pendingDelayNoticeAttempt = null
        _state.value = state.copy(
            delayNoticeError = null,
            delayNoticeResult = null,
        )
    }

    fun consumeDelayNoticeResult() {
        _state.value = _state.value.copy(delayNoticeResult = null)
    }

    // Adds a student who is not on the run and records their boarding in one step. An exception
    // reason is required, and a student already listed on the run is ignored.
    fun boardUnexpectedStudent(
        candidate: ManualStudentCandidate,
        exceptionReason: String,
    ) {
        val run = _state.value.run ?: return
        // Trims the reason and treats an empty result as missing, so a reason of only spaces sets
        // an operation error.
        val reason = exceptionReason.trim().takeIf(String::isNotEmpty)
        if (reason == null) {
            _state.value = _state.value.copy(
                operationError = TransportRunError(
                    kind = TransportRunErrorKind.BadRequest,
                    displayMessage = "سبب الاستثناء مطلوب قبل تسجيل صعود الطالب.",
                ),
            )
            return
        }
        if (run.students.orEmpty().any { it.studentId == candidate.studentId }) return

        // The new entry starts as NotSeen and unexpected. The Boarded event recorded below is what
        // moves it to OnBoard.
        val student = ActiveTransportRunStudentDetails(
            studentId = candidate.studentId,
            studentDisplayName = candidate.displayName,
            isExpected = false,
            state = ActiveTransportRunStudentState.NotSeen,
            operationalOrderSource = OperationalOrderSource.Unplanned,
        )
        // The student is added to the server snapshot, not only to the shown run, so every later
        // rebuild keeps them while no newer server read replaces the snapshot.
        val base = serverRunSnapshot ?: run
        serverRunSnapshot = base.copy(
            students = base.students.orEmpty() + student,
        )
        // The candidate leaves the offered list and the cached list before the event is queued.
        removeManualStudentCandidate(run.transportRunId, candidate.studentId)
        rebuildManualEventState()
        // `record` now finds the student in the rebuilt run. Because the student is not expected,
        // the reason given here satisfies the reason check there.
        record(candidate.studentId, boarding = true, exceptionReason = reason)
    }

    // Queues one boarding or exit event for a student on the displayed run and shows it at once
    // through a rebuild. When online it also starts a sync.
    fun record(
        studentId: String,
        boarding: Boolean,
        exceptionReason: String? = null,
        latitude: Double? = null,
        longitude: Double? = null,
        accuracyMeters: Double? = null,
    ) {
        val run = _state.value.run ?: return
        val student = run.students.orEmpty()
            .firstOrNull { it.studentId == studentId }
            ?: return
        // While online, a student with an event still Pending or Syncing cannot be recorded again.
        // Offline, further events are allowed and simply queue up. `canRecordManualStudentEvent`
        // decides whether the transition from the student's current state is allowed.
        if (
            (state.value.isOnline && studentId in state.value.pendingStudentIds) ||
            !canRecordManualStudentEvent(student.state, boarding)
        ) return
        if (!sessionManager.hasPermission(OPERATE_TRANSPORT_RUNS_PERMISSION)) {
            _state.value = _state.value.copy(
                operationError = TransportRunError(TransportRunErrorKind.Forbidden),
            )
            return
        }
        // An explicit reason wins. Without one, the student's last reason is reused only for an
        // exit of an unexpected student. For example, an unexpected student boarded with reason
        // "R" can exit with no reason and still carry "R"; a blank result counts as no reason.
        val normalizedReason = (
            exceptionReason ?: student.lastExceptionReason.takeUnless {
                boarding || student.isExpected
            }
        )?.trim()
            ?.takeIf(String::isNotBlank)
        // Expected students need no reason, but any unexpected student must end up with one.
        if (!student.isExpected && normalizedReason == null) {
            _state.value = _state.value.copy(
                operationError = TransportRunError(
                    TransportRunErrorKind.BadRequest,
                    "سبب الاستثناء مطلوب لتسجيل طالب غير متوقع.",
                ),
            )
            return
        }
        // The event is stored under the session's account and tenant, so without a session nothing
        // is queued.
        val session = sessionManager.currentSession()
        if (session == null) {
            _state.value = _state.value.copy(
                operationError = TransportRunError(TransportRunErrorKind.SessionExpired),
            )
            return
        }
        // Each call gets a new `clientEventId`, so two taps make two separate events. The delivery
        // path is fixed by the connection state at the moment of queuing.
        val event = ManualStudentEventOutboxRecord(
            clientEventId = newUuid(),
            userAccountId = session.userAccountId,
            tenantId = session.tenantId,
            transportRunId = run.transportRunId,
            studentId = studentId,
            eventType = if (boarding) ManualStudentEventType.Boarded
            else ManualStudentEventType.Exited,
            occurredAtUtc = platformNow().toString(),
            latitude = latitude,
            longitude = longitude,
            exceptionReason = normalizedReason,
            accuracyMeters = accuracyMeters,
            deliveryPath = if (state.value.isOnline) {
                ManualEventDeliveryPath.Direct
            } else {
                ManualEventDeliveryPath.OfflineBatch
            },
            studentDisplayName = student.studentDisplayName,
            createdAtUtc = platformNow().toString(),
        )
        // Queuing comes first so the rebuild already includes the new event and the student shows
        // the new state before the server confirms it.
        outbox.enqueue(event)
        rebuildManualEventState()
        if (state.value.isOnline) syncManualEvents()
    }

    // Picks the latest Pending event for this student on the displayed run that has already failed
    // once. Events that never failed are not retried this way.
    fun retry(studentId: String) {
        val session = sessionManager.currentSession() ?: return
        val run = _state.value.run ?: return
        val transportRunId = run.transportRunId
        val event = outbox.forScope(session.userAccountId, session.tenantId)
            .lastOrNull {
                it.transportRunId == transportRunId && it.studentId == studentId &&
                    it.status == ManualEventOutboxStatus.Pending && it.lastError != null
            } ?: return
        retry(event.clientEventId, studentId)
    }

    // Rebuild and sync happen only when the syncer reports that the event was actually retried.
    fun retry(clientEventId: String, studentId: String) {
        val event = findCurrentEvent(clientEventId, studentId) ?: return
        val retried = manualSyncer.retry(event)
        if (retried) {
            rebuildManualEventState()
            syncManualEvents()
        }
    }

    // Drops a rejected local event and shows the server's run instead. It applies only to Failed
    // events not already being reconciled.
    fun adoptServerState(clientEventId: String, studentId: String) {
        val event = findCurrentEvent(clientEventId, studentId)
            ?.takeIf {
                it.status == ManualEventOutboxStatus.Failed &&
                    clientEventId !in state.value.reconcilingClientEventIds
            } ?: return
        // Marking the id as reconciling blocks a second request for the same event until the
        // server read finishes, whether it succeeds or fails.
        _state.value = _state.value.copy(
            operationError = null,
            reconcilingClientEventIds =
                state.value.reconcilingClientEventIds + clientEventId,
        )
        scope.launch {
            // On success the failed event is removed and the server run, or no run, becomes both
            // snapshot and display. This read takes no revision, so it does not supersede or get
            // superseded by `load`.
            repository.getActive().fold(
                onSuccess = { serverRun ->
                    serverRunSnapshot = serverRun
                    outbox.removeScoped(event, ManualEventOutboxStatus.Failed)
                    _state.value = _state.value.copy(
                        run = serverRun,
                        reconcilingClientEventIds =
                            _state.value.reconcilingClientEventIds - clientEventId,
                        successMessage = "server_state_adopted",
                    )
                    if (serverRun == null) clearManualEventState() else rebuildManualEventState()
                },
                onFailure = { error ->
                    _state.value = _state.value.copy(
                        reconcilingClientEventIds =
                            _state.value.reconcilingClientEventIds - clientEventId,
                        operationError = error.toTransportRunError()
                            .copy(source = TransportRunErrorSource.Refresh),
                    )
                },
            )
        }
    }

    // Resends a rejected event that failed only for lack of an exception reason, adding the given
    // reason. A blank reason, or any other failure code, does nothing.
    fun resubmitWithExceptionReason(
        clientEventId: String,
        studentId: String,
        reason: String,
    ) {
        val normalizedReason = reason.trim().takeIf(String::isNotEmpty) ?: return
        val event = findCurrentEvent(clientEventId, studentId)
            ?.takeIf {
                it.status == ManualEventOutboxStatus.Failed &&
                    it.lastErrorCode.isExceptionReasonRequired()
            } ?: return
        val now = platformNow().toString()
        // The replacement gets a new `clientEventId` and a new time and starts fresh as Pending
        // with no error history. The server therefore sees a new event, not the rejected one.
        val replacement = event.copy(
            clientEventId = newUuid(),
            occurredAtUtc = now,
            exceptionReason = normalizedReason,
            status = ManualEventOutboxStatus.Pending,
            retryCount = 0,
            lastError = null,
            lastErrorCode = null,
            lastTraceId = null,
            createdAtUtc = now,
            lastHttpStatus = null,
        )
        // Rebuild and sync only if the outbox actually swapped the failed record for the
        // replacement.
        if (outbox.replaceFailed(event, replacement)) {
            rebuildManualEventState()
            syncManualEvents()
        }
    }

    // Stores the connection flag. Only a change from offline to online triggers a refresh, but
    // every online call flushes the queues and refreshes the candidates.
    fun setOnline(isOnline: Boolean) {
        // Computed before the state is updated, because afterwards the old value is gone.
        val reconnected = isOnline && !_state.value.isOnline
        _state.value = _state.value.copy(isOnline = isOnline)
        if (reconnected) refresh()
        if (isOnline) {
            // The delayed retry is cancelled because the sync below runs immediately.
            manualRetryJob?.cancel()
            manualRetryJob = null
            flushLocationOutbox()
            syncManualEvents()
            syncExitLocationExplanations()
            refreshManualStudentCandidates()
        }
    }

    // Retries queued manual events and exit explanations. Both return early when offline or
    // already running.
    fun onForeground() {
        syncManualEvents()
        syncExitLocationExplanations()
    }
    // With a tracking session, the permission goes to the session and its state updates the status
    // through the collector in `init`.
    fun setLocationPermissionGranted(granted: Boolean) {
        trackingSession?.let {
            it.setPermissionGranted(granted)
            return
        }
        // No run id, neither displayed nor expected, or a completion in progress leaves the status
        // unchanged.
        if (resolvedLocationRunId() == null ||
            _state.value.isCompleting
        ) return
        _state.value = _state.value.copy(
            locationStatus = when {
                !granted -> RunLocationStatus.PermissionRequired
                // A run is expected but not loaded yet, so pings can only wait: the status is
                // PendingSync.
                _state.value.run == null -> RunLocationStatus.PendingSync
                // Queued pings for the run keep the status at PendingSync even with permission
                // granted. Otherwise Live stays Live, and any other status becomes Inactive.
                locationOutbox.forRun(resolvedLocationRunId().orEmpty()).isNotEmpty() ->
                    RunLocationStatus.PendingSync
                _state.value.locationStatus == RunLocationStatus.Live ->
                    RunLocationStatus.Live
                else -> RunLocationStatus.Inactive
            },
        )
    }

    // With a tracking session the ping goes to the session. Otherwise it is queued locally and
    // flushed only when the loaded run is the ping's run.
    fun recordLocation(
        latitude: Double,
        longitude: Double,
        accuracyMeters: Double? = null,
        speedMetersPerSecond: Double? = null,
        headingDegrees: Double? = null,
    ) {
        trackingSession?.let {
            it.submit(
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                speedMetersPerSecond = speedMetersPerSecond,
                headingDegrees = headingDegrees,
                occurredAtUtc = platformNow().toString(),
            )
            return
        }
        // Can be an expected run that is not loaded yet, so pings taken at run start are kept for
        // it.
        val transportRunId = resolvedLocationRunId()
        if (transportRunId == null ||
            _state.value.isCompleting ||
            !sessionManager.hasPermission(OPERATE_TRANSPORT_RUNS_PERMISSION)
        ) return
        // The ping is queued even offline and is sent by a later `flushLocationOutbox`.
        locationOutbox.add(
            RunLocationPing(
                clientEventId = newUuid(),
                transportRunId = transportRunId,
                occurredAtUtc = platformNow().toString(),
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracyMeters,
                speedMetersPerSecond = speedMetersPerSecond,
                headingDegrees = headingDegrees,
            ),
        )
        val liveRun = _state.value.run
        // A ping for an expected run that is not displayed yet stays queued as PendingSync. It is
        // sent once `load` shows that run and flushes.
        val runActuallyStarted = liveRun?.transportRunId == transportRunId
        _state.value = _state.value.copy(
            locationStatus = if (_state.value.isOnline && runActuallyStarted)
                RunLocationStatus.Live
            else RunLocationStatus.PendingSync,
        )
        if (_state.value.isOnline && runActuallyStarted) flushLocationOutbox()
    }

    // Sends every queued ping for the displayed run in one batch, with at most one batch in
    // flight. Removes the pings the server reports in its results and sets Live once none remain,
    // or PendingSync otherwise. On SessionExpired, Forbidden, Conflict or BadRequest all queued
    // pings of the run are dropped, while other failures keep them for the next flush.
    private fun flushLocationOutbox() {
        trackingSession?.let {
            it.retryPending()
            return
        }
        // Uses only the loaded run's id, not the expected id, so pings for a run not yet loaded
        // wait here.
        val transportRunId = _state.value.run?.transportRunId ?: return
        val pings = locationOutbox.forRun(transportRunId)
        if (!state.value.isOnline || pings.isEmpty() ||
            locationFlushJob?.isActive == true
        ) return
        locationFlushJob = scope.launch {
            repository.recordLocationBatch(
                transportRunId = transportRunId,
                request = RecordRunLocationBatchRequest(pings),
            ).fold(
                onSuccess = { response ->
                    locationOutbox.removeBatch(response.results)
                    _state.value = _state.value.copy(
                        locationStatus = if (locationOutbox.forRun(transportRunId).isEmpty()) {
                            RunLocationStatus.Live
                        } else {
                            RunLocationStatus.PendingSync
                        },
                    )
                },
                onFailure = { error ->
                    val transportError = error.toTransportRunError()
                    _state.value = _state.value.copy(
                        locationStatus = RunLocationStatus.PendingSync,
                    )
                    if (
                        transportError.kind == TransportRunErrorKind.SessionExpired ||
                        transportError.kind == TransportRunErrorKind.Forbidden ||
                        transportError.kind == TransportRunErrorKind.Conflict ||
                        transportError.kind == TransportRunErrorKind.BadRequest
                    ) locationOutbox.removeForRun(transportRunId)
                },
            )
        }
    }

    // The displayed run's id comes first. Otherwise the expected id is trimmed and a blank one
    // becomes null.
    private fun resolvedLocationRunId(): String? =
        _state.value.run?.transportRunId ?: expectedActiveRunId()?.trim()?.takeIf(String::isNotEmpty)

    // Checks the preconditions, then starts the requirements step with a new
    // `PendingCompletionAttempt`. The attempt's reason is trimmed.
    fun complete(
        confirmStudentsRemaining: Boolean,
        completionExceptionReason: String? = null,
    ) {
        val run = _state.value.run ?: return
        // Any running completion step, an open scanner or a missing permission stops the call.
        // Only the missing permission is reported; busy states return silently.
        if (
            _state.value.isCompleting ||
            _state.value.isCheckingCompletionRequirements ||
            _state.value.vehicleQrScanRequest != null ||
            !sessionManager.hasPermission(OPERATE_TRANSPORT_RUNS_PERMISSION)
        ) {
            if (!sessionManager.hasPermission(OPERATE_TRANSPORT_RUNS_PERMISSION)) {
                _state.value = _state.value.copy(
                    operationError = TransportRunError(TransportRunErrorKind.Forbidden),
                )
            }
            return
        }
        if (!_state.value.isOnline) {
            _state.value = _state.value.copy(
                operationError = TransportRunError(TransportRunErrorKind.Offline),
            )
            return
        }
        // Students still on board require both the confirmation and a non-blank reason. For
        // example, `onBoardCount` 2 with confirmation true and reason "  " is rejected. With 0 on
        // board, neither is needed.
        if (
            run.onBoardCount > 0 &&
            (!confirmStudentsRemaining || completionExceptionReason.isNullOrBlank())
        ) {
            _state.value = _state.value.copy(
                operationError = TransportRunError(
                    TransportRunErrorKind.BadRequest,
                    "طلاب ما زالوا داخل الحافلة؛ أدخل سبب الإنهاء الاستثنائي.",
                ),
            )
            return
        }

        requestCompletionRequirements(
            PendingCompletionAttempt(
                transportRunId = run.transportRunId,
                vehicleId = run.vehicleId,
                confirmStudentsRemaining = confirmStudentsRemaining,
                completionExceptionReason = completionExceptionReason?.trim(),
            ),
        )
    }

    // Repeats the requirements check for the kept attempt, for example after a network failure. It
    // does nothing when no attempt is pending.
    fun retryCompletionRequirements() {
        val attempt = pendingCompletionAttempt ?: return
        if (!state.value.isOnline) {
            _state.value = _state.value.copy(
                completionRequirementsError = TransportRunError(TransportRunErrorKind.Offline),
            )
            return
        }
        requestCompletionRequirements(attempt)
    }

    fun cancelCompletionAttempt() {
        clearPendingCompletion()
    }

    // Checks that the scan still belongs to the pending attempt and the displayed run, then
    // submits the completion with the scanned payload.
    fun submitVehicleQrCode(scannedPayload: String) {
        val scan = _state.value.vehicleQrScanRequest ?: return
        val attempt = pendingCompletionAttempt ?: return
        val run = _state.value.run
        // Any mismatch of run or vehicle between the scan request, the attempt and the displayed
        // run cancels the whole attempt rather than submitting.
        if (
            scan.transportRunId != attempt.transportRunId ||
            scan.vehicleId != attempt.vehicleId ||
            run?.transportRunId != scan.transportRunId
        ) {
            clearPendingCompletion()
            return
        }
        // Accepts a payload of 1 to 128 characters. Otherwise the scanner reopens for the same
        // attempt with an invalid-code error.
        if (scannedPayload.isEmpty() || scannedPayload.length > 128) {
            reopenVehicleQrScanner(
                attempt,
                TransportRunError(
                    kind = TransportRunErrorKind.BadRequest,
                    errorCode = "TransportRun.VehicleQrCodeInvalid",
                    displayMessage =
                        "تعذر قراءة رمز الحافلة. أعيدي المسح.",
                ),
            )
            return
        }

        // The scan request is cleared first so `complete` is not blocked by an open scanner while
        // the submission runs.
        _state.value = _state.value.copy(
            vehicleQrScanRequest = null,
        )
        submitCompletion(attempt, scannedPayload)
    }

    // Stores the attempt, asks the server for completion requirements, then chooses a path. A run
    // that is no longer Active ends the attempt and rereads the run. A required QR scan opens the
    // scanner, or fails without a vehicle. Otherwise the completion is submitted directly, with
    // the vehicle id taken from the requirements, then the displayed run, then the attempt.
    private fun requestCompletionRequirements(attempt: PendingCompletionAttempt) {
        val run = _state.value.run ?: return
        // An attempt for a different run than the one shown is dropped instead of checked.
        if (run.transportRunId != attempt.transportRunId) {
            clearPendingCompletion()
            return
        }
        pendingCompletionAttempt = attempt
        _state.value = _state.value.copy(
            isCheckingCompletionRequirements = true,
            completionRequirementsError = null,
            operationError = null,
            vehicleQrScanRequest = null,
        )
        scope.launch {
            repository.getCompletionRequirements(attempt.transportRunId).fold(
                onSuccess = { requirements ->
                    val currentRun = _state.value.run
                    if (
                        currentRun?.transportRunId != attempt.transportRunId ||
                        requirements.transportRunId != attempt.transportRunId
                    ) {
                        // The displayed run or the server's answer changed run during the request,
                        // so the attempt is dropped with a run-changed conflict.
                        clearPendingCompletion()
                        _state.value = _state.value.copy(
                            operationError = completionError(
                                "TransportRun.RunChanged",
                                TransportRunErrorKind.Conflict,
                            ),
                        )
                        return@fold
                    }
                    _state.value = _state.value.copy(
                        isCheckingCompletionRequirements = false,
                    )
                    when {
                        // The run is no longer Active on the server. `reconcileActive` rereads it,
                        // and if no run comes back it emits a remote completion.
                        requirements.status != TransportRunStatus.Active -> {
                            clearPendingCompletion()
                            _state.value = _state.value.copy(
                                operationError = completionError(
                                    "TransportRun.RunChanged",
                                    TransportRunErrorKind.Conflict,
                                ),
                            )
                            reconcileActive()
                        }
                        // A required scan needs a non-blank vehicle id from the requirements. The
                        // attempt is updated with that id so `submitVehicleQrCode` compares
                        // against it.
                        requirements.requireVehicleQrScan -> {
                            val vehicleId = requirements.vehicleId
                                ?.takeIf(String::isNotBlank)
                            if (vehicleId == null) {
                                clearPendingCompletion()
                                _state.value = _state.value.copy(
                                    operationError = completionError(
                                        "TransportRun.VehicleRequiredForQrScan",
                                        TransportRunErrorKind.Conflict,
                                    ),
                                )
                            } else {
                                reopenVehicleQrScanner(
                                    attempt.copy(vehicleId = vehicleId),
                                )
                            }
                        }
                        else -> submitCompletion(
                            attempt = attempt.copy(
                                vehicleId = requirements.vehicleId
                                    ?: currentRun.vehicleId
                                    ?: attempt.vehicleId,
                            ),
                            vehicleQrCode = null,
                        )
                    }
                },
                onFailure = { error ->
                    _state.value = _state.value.copy(
                        isCheckingCompletionRequirements = false,
                        completionRequirementsError = error.toTransportRunError(),
                    )
                },
            )
        }
    }

    // Sends the final completion call. Offline it reports an offline requirements error, and while
    // a completion is already in flight it does nothing.
    private fun submitCompletion(
        attempt: PendingCompletionAttempt,
        vehicleQrCode: String?,
    ) {
        if (!state.value.isOnline) {
            _state.value = _state.value.copy(
                isCompleting = false,
                completionRequirementsError = TransportRunError(TransportRunErrorKind.Offline),
            )
            return
        }
        if (_state.value.isCompleting) return
        _state.value = _state.value.copy(
            isCompleting = true,
            operationError = null,
            completionRequirementsError = null,
        )

        // On success the result applies only if the displayed run is still this attempt's run. The
        // tracking session is then stopped; with no session, the run's queued pings are removed
        // instead. The run is cleared from view and a local completion summary is emitted.
        scope.launch {
            repository.complete(
                transportRunId = attempt.transportRunId,
                confirmStudentsRemaining = attempt.confirmStudentsRemaining,
                completionExceptionReason = attempt.completionExceptionReason,
                vehicleQrCode = vehicleQrCode,
            ).fold(
                onSuccess = { result ->
                    val run = _state.value.run
                        ?.takeIf { it.transportRunId == attempt.transportRunId }
                    run ?: return@fold
                    trackingSession?.stop()
                        ?: locationOutbox.removeForRun(attempt.transportRunId)
                    clearPendingCompletion()
                    // The completed run's snapshot goes too, so no later rebuild shows it again.
                    serverRunSnapshot = null
                    _state.value = _state.value.copy(
                        run = null,
                        locationStatus = RunLocationStatus.Inactive,
                        isCompleting = false,
                        successMessage = "completed",
                    )
                    emitCompletion(
                        run = run,
                        completedRemotely = false,
                        completedAtUtc = result.completedAtUtc,
                    )
                },
                onFailure = { error ->
                    val transportError = error.toTransportRunError()
                    if (
                        transportError.errorCode ==
                        "TransportRun.VehicleQrScanRequired" ||
                        transportError.errorCode ==
                        "TransportRun.VehicleQrCodeInvalid"
                    ) {
                        // A QR-related error from the server reopens the scanner for the same
                        // attempt and shows the error there, without dropping the attempt.
                        reopenVehicleQrScanner(
                            attempt,
                            completionError(
                                transportError.errorCode,
                                transportError.kind,
                            ),
                        )
                    } else {
                        // Other errors end the completion with an operation error.
                        _state.value = _state.value.copy(
                            isCompleting = false,
                            operationError = completionError(
                                transportError.errorCode,
                                transportError.kind,
                                transportError,
                            ),
                            completionRequirementsError = transportError.takeIf {
                                // Network errors are also shown as a requirements error, which
                                // goes with `retryCompletionRequirements` retrying the kept
                                // attempt.
                                it.kind == TransportRunErrorKind.Network
                            },
                        )
                        // Only network errors keep the attempt; any other error drops it, so a new
                        // `complete` call is needed.
                        if (transportError.kind != TransportRunErrorKind.Network) {
                            pendingCompletionAttempt = null
                        }
                    }
                    if (
                        transportError.kind == TransportRunErrorKind.Conflict ||
                        transportError.kind == TransportRunErrorKind.Network
                    ) {
                        // On a conflict or a network error the run may already be completed on the
                        // server, so the active run is read again.
                        reconcileActive()
                    }
                },
            )
        }
    }

    // Opens the scanner for the attempt, or cancels the attempt when it has no usable vehicle id.
    // Each opening stores the attempt and gets a new scan revision.
    private fun reopenVehicleQrScanner(
        attempt: PendingCompletionAttempt,
        error: TransportRunError? = null,
    ) {
        // A null or blank vehicle id cannot be matched against a scan, so the attempt is cancelled
        // with a conflict error.
        val vehicleId = attempt.vehicleId?.takeIf(String::isNotBlank)
        if (vehicleId == null) {
            clearPendingCompletion()
            _state.value = _state.value.copy(
                operationError = completionError(
                    "TransportRun.VehicleRequiredForQrScan",
                    TransportRunErrorKind.Conflict,
                ),
            )
            return
        }
        pendingCompletionAttempt = attempt
        completionScanRevision += 1
        _state.value = _state.value.copy(
            isCompleting = false,
            isCheckingCompletionRequirements = false,
            operationError = error,
            completionRequirementsError = null,
            vehicleQrScanRequest = VehicleQrScanRequest(
                transportRunId = attempt.transportRunId,
                vehicleId = vehicleId,
                revision = completionScanRevision,
            ),
        )
    }

    // Leaves `operationError` as it is, so callers that set an error right after clearing keep it
    // visible.
    private fun clearPendingCompletion() {
        pendingCompletionAttempt = null
        _state.value = _state.value.copy(
            isCompleting = false,
            isCheckingCompletionRequirements = false,
            completionRequirementsError = null,
            vehicleQrScanRequest = null,
        )
    }

    // Called after the screen has handled the completion event, so the same event is not handled
    // twice.
    fun consumeCompletionNavigation() {
        _state.value = _state.value.copy(completionNavigationEvent = null)
    }

    // Runs one sync of queued manual events for the current session, then either rebuilds locally
    // or rereads the server, and finally schedules a delayed retry if Pending events remain.
    private fun syncManualEvents() {
        val session = sessionManager.currentSession() ?: return
        // Offline, or with a sync already running, nothing starts. The running sync's retry
        // scheduling picks up events queued meanwhile.
        if (!state.value.isOnline || manualSyncJob?.isActive == true) return
        // The identity is captured now so results arriving after a sign-out or user switch are not
        // applied to the new session's view.
        val identity = sessionManager.currentIdentity() ?: return
        manualSyncJob = scope.launch {
            // The first callback rebuilds state as the syncer reports progress. The second raises
            // exit-location alerts for exited events, only while the same identity is still signed
            // in.
            val result = manualSyncer.sync(
                session.userAccountId,
                session.tenantId,
                { rebuildManualEventState() },
                { event, serverEvent ->
                    if (sessionManager.isCurrent(identity)) {
                        presentExitLocationAlert(event, serverEvent)
                    }
                },
            )
            // The session changed during the sync, so the whole result is discarded, including the
            // retry scheduling.
            if (!sessionManager.isCurrent(identity)) return@launch
            // Without a reconciliation request the local rebuild is enough. Otherwise the server
            // run is reread, and rejections are passed on so an adopted server state can be
            // reported.
            if (!result.requiresServerReconciliation) {
                rebuildManualEventState()
            } else {
                reconcileManualEventBatch(
                    hadRejection = result.rejectedCount > 0,
                )
            }
            // Uses the account and tenant captured when the sync started.
            schedulePendingManualEventRetry(
                userAccountId = session.userAccountId,
                tenantId = session.tenantId,
            )
        }
    }

    // Sends an NFC card tap directly to the server; offline or without the operate permission it
    // does nothing and queues nothing.
    fun recordNfcTap(
        cardToken: String?,
        latitude: Double? = null,
        longitude: Double? = null,
        accuracyMeters: Double? = null,
    ) {
        val run = _state.value.run ?: return
        if (!_state.value.isOnline || !sessionManager.hasPermission(OPERATE_TRANSPORT_RUNS_PERMISSION)) return
        // On success the server's answer is turned into an outbox-shaped record only to feed
        // `presentExitLocationAlert`. Without a session its ids are empty strings. The run is then
        // reread through `reconcileManualEventBatch` so the tapped student's new state comes from
        // the server. A failure only sets an operation error.
        scope.launch {
            repository.recordNfcTap(
                run.transportRunId,
                RecordNfcTapRequest(newUuid(), cardToken, platformNow().toString(), latitude, longitude, accuracyMeters),
            ).fold(
                onSuccess = { result ->
                    val session = sessionManager.currentSession()
                    val event = ManualStudentEventOutboxRecord(
                        result.clientEventId,
                        session?.userAccountId ?: "",
                        session?.tenantId ?: "",
                        run.transportRunId,
                        result.studentId,
                        eventType = result.type,
                        occurredAtUtc = result.occurredAtUtc,
                        createdAtUtc = result.occurredAtUtc,
                    )
                    presentExitLocationAlert(
                        event,
                        OfflineStudentEventResult(
                            result.tapId,
                            result.studentId,
                            result.type,
                            result.exitLocationAssessment,
                        ),
                    )
                    _state.value = _state.value.copy(
                        successMessage = if (result.type == ManualStudentEventType.Exited) "exited" else "boarded",
                    )
                    reconcileManualEventBatch(false)
                },
                onFailure = { error ->
                    _state.value = _state.value.copy(operationError = error.toTransportRunError())
                },
            )
        }
    }

    fun dismissExitLocationAlert() {
        _state.value = _state.value.copy(exitLocationAlert = null)
    }

    // Queues an explanation for an exit recorded outside the planned stop. Alerts raised only
    // because verification was unavailable cannot be explained here.
    fun saveExitLocationExplanation(reason: String) {
        val alert = _state.value.exitLocationAlert ?: return
        if (!alert.assessment.isOutsidePlannedStop) return
        val normalized = reason.trim()
        // The trimmed explanation must be 1 to 500 characters long.
        if (normalized.length !in 1..500) {
            _state.value = _state.value.copy(
                operationError = TransportRunError(kind = TransportRunErrorKind.BadRequest, displayMessage = "يجب أن يكون التوضيح بين حرف واحد و500 حرف."),
            )
            return
        }
        val session = sessionManager.currentSession() ?: return
        // The draft is always queued first, online or not, so a failed send keeps it for the next
        // sync.
        exitLocationExplanationOutbox.enqueue(
            ExitLocationExplanationDraft(
                userAccountId = session.userAccountId,
                tenantId = session.tenantId,
                transportRunId = alert.transportRunId,
                studentEventId = alert.studentEventId,
                reason = normalized,
                createdAtUtc = platformNow().toString(),
            ),
        )
        // Online, the alert stays open with a saving flag until the sync closes it. Offline, the
        // alert closes at once with a queued message.
        _state.value = if (state.value.isOnline) {
            _state.value.copy(isSavingExitExplanation = true)
        } else {
            _state.value.copy(
                successMessage = "exit_explanation_queued",
                exitLocationAlert = null,
                isSavingExitExplanation = false,
            )
        }
        if (state.value.isOnline) syncExitLocationExplanations()
    }

    // Shows an alert for an exit the server assessed as outside the planned stop, or as
    // unverifiable. Boardings, events without a server result and events without an assessment are
    // ignored.
    internal fun presentExitLocationAlert(
        event: ManualStudentEventOutboxRecord,
        serverEvent: OfflineStudentEventResult?,
    ) {
        if (event.eventType != ManualStudentEventType.Exited || serverEvent == null) return
        val assessment = serverEvent.exitLocationAssessment ?: return
        if (!assessment.isOutsidePlannedStop && !assessment.isVerificationUnavailable) return
        // A repeated server event id returns here, so syncing the same event twice does not reopen
        // a dismissed alert.
        if (!shownExitLocationEventIds.add(serverEvent.eventId)) return
        // The name comes from the displayed run; a student who is not listed there gives a null
        // name.
        val studentName = _state.value.run?.students.orEmpty()
            .firstOrNull { it.studentId == serverEvent.studentId }
            ?.studentDisplayName
        _state.value = _state.value.copy(
            exitLocationAlert = ExitLocationAlert(
                transportRunId = event.transportRunId,
                studentEventId = serverEvent.eventId,
                studentId = serverEvent.studentId,
                studentDisplayName = studentName,
                assessment = assessment,
            ),
        )
    }

    // Sends queued explanations for the current session one after another. Each success, including
    // the server reporting one already recorded, removes the draft and closes the alert. Any other
    // failure shows an error and ends the loop through `return@launch`, so the failed draft and
    // every later one stay queued.
    private fun syncExitLocationExplanations() {
        val session = sessionManager.currentSession() ?: return
        if (!state.value.isOnline || explanationSyncJob?.isActive == true) return
        explanationSyncJob = scope.launch {
            exitLocationExplanationOutbox.forScope(session.userAccountId, session.tenantId).forEach { explanation ->
                repository.recordExitLocationExplanation(
                    explanation.transportRunId,
                    explanation.studentEventId,
                    explanation.reason,
                ).fold(
                    onSuccess = {
                        exitLocationExplanationOutbox.remove(explanation)
                        _state.value = _state.value.copy(
                            isSavingExitExplanation = false,
                            exitLocationAlert = null,
                            successMessage = "exit_explanation_saved",
                        )
                    },
                    onFailure = { error ->
                        if (error is ApiException && error.errorCode == "ExitExplanation.AlreadyRecorded") {
                            exitLocationExplanationOutbox.remove(explanation)
                            _state.value = _state.value.copy(
                                isSavingExitExplanation = false,
                                exitLocationAlert = null,
                                successMessage = "exit_explanation_saved",
                            )
                        } else {
                            _state.value = _state.value.copy(
                                isSavingExitExplanation = false,
                                operationError = error.toTransportRunError(),
                            )
                        }
                        return@launch
                    },
                )
            }
        }
    }

    // Schedules one delayed sync while Pending events exist for the session and the device is
    // online.
    private fun schedulePendingManualEventRetry(
        userAccountId: String,
        tenantId: String,
    ) {
        val events = outbox.forScope(userAccountId, tenantId)
        if (events.isEmpty()) return

        // Any Pending event counts, whether or not it has failed before.
        val hasPendingFailure = events.any { event ->
            event.status == ManualEventOutboxStatus.Pending
        }
        if (!hasPendingFailure || !state.value.isOnline) return
        // Pending events are retried through the normal sync path after a short delay.
        if (manualRetryJob?.isActive == true) return
        // The handle is cleared before syncing so the sync's own scheduling can start the next
        // delay. While events stay Pending online, a sync therefore runs about every
        // `MANUAL_EVENT_RETRY_DELAY_MILLISECONDS`.
        manualRetryJob = scope.launch {
            delay(MANUAL_EVENT_RETRY_DELAY_MILLISECONDS)
            manualRetryJob = null
            syncManualEvents()
        }
    }

    // Pending and Syncing events of this run are applied in outbox order on top of the server
    // snapshot. If no snapshot exists, the displayed run is used. `studentSyncStatus`
    // holds the status of each student's last event, and every event not yet Synced becomes a sync
    // problem.
    internal fun rebuildManualEventState() {
        // Without a session the outbox scope is unknown, so the displayed state is left unchanged.
        val session = sessionManager.currentSession() ?: return
        // Falls back to the displayed run when no snapshot exists. That run may already contain
        // replayed events, which are then applied a second time.
        val serverRun = serverRunSnapshot ?: _state.value.run ?: return
        val events = outbox.forScope(session.userAccountId, session.tenantId)
            .filter { it.transportRunId == serverRun.transportRunId }
        // Only Pending and Syncing events are replayed. For example, a snapshot student NotSeen
        // with a Synced Boarded event and a Pending Exited event replays only the exit and shows
        // DroppedOff.
        val optimistic = events
            .filter {
                it.status == ManualEventOutboxStatus.Pending ||
                    it.status == ManualEventOutboxStatus.Syncing
            }
            .fold(serverRun) { run, event -> applyEventToRun(run, event) }
        _state.value = _state.value.copy(
            run = optimistic,
            syncProblems = events
                .filterNot { it.status == ManualEventOutboxStatus.Synced }
                .map(::toSyncProblem),
            pendingStudentIds = events
                .filter {
                    it.status == ManualEventOutboxStatus.Pending ||
                        it.status == ManualEventOutboxStatus.Syncing
                }
                .map { it.studentId }
                .toSet(),
            retryableStudentIds = events
                .filter {
                    it.status == ManualEventOutboxStatus.Pending &&
                        it.lastError != null
                }
                .map { it.studentId }
                .toSet(),
            studentSyncStatus = events
                .groupBy { it.studentId }
                .mapValues { (_, studentEvents) ->
                    studentEvents.last().status
                },
            pendingManualEventCount = events.count {
                it.status == ManualEventOutboxStatus.Pending ||
                    it.status == ManualEventOutboxStatus.Syncing
            },
        )
    }

    // Returns a copy of the run with one event applied to its student. The student is added first
    // if missing, and the on-board count is recomputed.
    private fun applyEventToRun(
        run: ActiveTransportRunDetails,
        event: ManualStudentEventOutboxRecord,
    ): ActiveTransportRunDetails {
        // A student missing from the run, such as an unexpected boarding queued before a reload,
        // is added as an unplanned NotSeen entry so the event has someone to apply to.
        val students = if (run.students.orEmpty().any { it.studentId == event.studentId }) {
            run.students.orEmpty()
        } else {
            run.students.orEmpty() + ActiveTransportRunStudentDetails(
                studentId = event.studentId,
                studentDisplayName = event.studentDisplayName,
                isExpected = false,
                state = ActiveTransportRunStudentState.NotSeen,
                operationalOrderSource = OperationalOrderSource.Unplanned,
            )
        }.map { student ->
            if (student.studentId != event.studentId) student
            else student.copy(
                state = if (event.eventType == ManualStudentEventType.Boarded) {
                    // The event sets the state directly; any event that is not Boarded gives
                    // DroppedOff.
                    ActiveTransportRunStudentState.OnBoard
                } else ActiveTransportRunStudentState.DroppedOff,
                lastTapAtUtc = event.occurredAtUtc,
                lastExceptionReason = event.exceptionReason
                    ?: student.lastExceptionReason,
            )
        }
        // The count is taken from the student list, replacing the server's number. For example, 3
        // on board followed by one replayed exit gives 2.
        val onBoardCount = students.count {
            it.state == ActiveTransportRunStudentState.OnBoard
        }
        return run.copy(students = students, onBoardCount = onBoardCount)
    }

    // Builds a sync error from the record's last error text and code. The display message comes
    // from `manualEventErrorMessage` for that code.
    internal fun offlineEventError(event: ManualStudentEventOutboxRecord): TransportRunError {
        val message = manualEventErrorMessage(event.lastErrorCode)
        return TransportRunError(
            TransportRunErrorKind.Sync,
            event.lastError,
            event.lastErrorCode,
            message,
        )
    }

    // Rereads the active run after a sync that asked for it. It takes a new revision, so a `load`
    // still in flight is ignored when it returns.
    private suspend fun reconcileManualEventBatch(hadRejection: Boolean) {
        val revision = ++activeRequestRevision
        repository.getActive().fold(
            onSuccess = { run ->
                if (revision != activeRequestRevision) return@fold
                val previousRun = _state.value.run
                if (previousRun?.transportRunId != run?.transportRunId) {
                    // A different run, or none at all, means the candidates of the old run no
                    // longer apply.
                    clearManualStudentCandidatesState()
                }
                serverRunSnapshot = run
                val session = sessionManager.currentSession()
                if (run != null && session != null) {
                    // Rejected events of this run are removed when `matchesDesiredState` holds for
                    // them on the fresh server run, so they stop showing as problems.
                    outbox.forScope(session.userAccountId, session.tenantId)
                        .filter {
                            it.transportRunId == run.transportRunId &&
                                it.status == ManualEventOutboxStatus.Failed
                        }
                        .filter { run.matchesDesiredState(it) }
                        .forEach { outbox.removeScoped(it, ManualEventOutboxStatus.Failed) }
                }
                _state.value = _state.value.copy(
                    run = run,
                    isLoading = false,
                    hasLoaded = true,
                )
                if (run == null) clearManualEventState() else rebuildManualEventState()
                if (run == null) previousRun?.let { emitCompletion(it, completedRemotely = true) }
                if (
                    hadRejection &&
                    _state.value.syncProblems.none { it.kind == ManualEventSyncProblemKind.Rejected }
                ) {
                    // Rejections occurred, but none remain after the reread, so the user is told
                    // the server state was adopted.
                    _state.value = _state.value.copy(
                        successMessage = "server_state_adopted",
                    )
                }
            },
            onFailure = { throwable ->
                if (revision == activeRequestRevision) {
                    // The old snapshot is replayed again so the outbox statuses changed by the
                    // sync still show, next to the refresh error.
                    rebuildManualEventState()
                    _state.value = _state.value.copy(
                        operationError = throwable.toTransportRunError()
                            .copy(source = TransportRunErrorSource.Refresh),
                    )
                }
            },
        )
    }

    // Looks up an outbox event by session, run, student and client id. The run id comes from the
    // displayed run, or from the snapshot when none is shown; with neither it returns null.
    private fun findCurrentEvent(
        clientEventId: String,
        studentId: String,
    ): ManualStudentEventOutboxRecord? {
        val session = sessionManager.currentSession() ?: return null
        val transportRunId = _state.value.run?.transportRunId
            ?: (serverRunSnapshot ?: return null).transportRunId
        return outbox.find(
            session.userAccountId,
            session.tenantId,
            transportRunId,
            studentId,
            clientEventId,
        )
    }

    /** Maps an outbox record to the sync problem shown for the run. */
    private fun toSyncProblem(event: ManualStudentEventOutboxRecord): ManualEventSyncProblem {
        // Failed gives Rejected. Otherwise a stored error gives TemporaryFailure, and everything
        // else, including a Syncing event without an error, waits for connection.
        val kind = when {
            event.status == ManualEventOutboxStatus.Failed ->
                ManualEventSyncProblemKind.Rejected
            event.lastError != null -> ManualEventSyncProblemKind.TemporaryFailure
            else -> ManualEventSyncProblemKind.WaitingForConnection
        }
        return ManualEventSyncProblem(
            clientEventId = event.clientEventId,
            transportRunId = event.transportRunId,
            studentId = event.studentId,
            eventType = event.eventType,
            status = event.status,
            kind = kind,
            message = if (kind == ManualEventSyncProblemKind.WaitingForConnection) {
                "العملية محفوظة وستُرسل عند عودة الاتصال."
            } else {
                // Rejected and temporary problems show the message for the stored error code; only
                // waiting events use the fixed queued text.
                manualEventErrorMessage(event.lastErrorCode)
            },
            deliveryPath = event.deliveryPath,
            httpStatus = event.lastHttpStatus,
            errorCode = event.lastErrorCode,
            technicalDetail = event.lastError,
            traceId = event.lastTraceId,
            attemptedAtUtc = event.lastAttemptAtUtc ?: event.createdAtUtc,
            canRetry = event.status == ManualEventOutboxStatus.Pending && event.lastError != null,
            requiresExceptionReason = event.status == ManualEventOutboxStatus.Failed &&
                event.lastErrorCode.isExceptionReasonRequired(),
        )
    }

    // Clears only the derived fields; queued events in the outbox are kept.
    private fun clearManualEventState() {
        _state.value = _state.value.copy(
            pendingStudentIds = emptySet(),
            retryableStudentIds = emptySet(),
            studentSyncStatus = emptyMap(),
            pendingManualEventCount = 0,
            syncProblems = emptyList(),
        )
    }

    // Shows the candidates cached for this session and run without those already on the displayed
    // run, and marks them as cached. Nothing changes when no cache entry exists.
    private fun restoreManualStudentCandidates(transportRunId: String) {
        val cached = manualStudentCandidatesCache.read(
            sessionManager.currentSession(),
            transportRunId,
        ) ?: return
        val activeStudentIds = _state.value.run?.students.orEmpty()
            .map { it.studentId }
            .toSet()
        _state.value = _state.value.copy(
            manualStudentCandidates = cached.candidates
                .filterNot { it.studentId in activeStudentIds },
            isShowingCachedManualStudentCandidates = true,
            manualStudentCandidatesError = null,
        )
    }

    // Fetches candidates for the run, drops students already on it, then saves the rest to the
    // cache and shows them.
    private suspend fun loadManualStudentCandidates(transportRunId: String) {
        _state.value = _state.value.copy(
            isLoadingManualStudentCandidates = true,
            manualStudentCandidatesError = null,
        )
        // A result for a run that is no longer displayed is discarded, both on success and on
        // failure.
        repository.getManualStudentCandidates(transportRunId).fold(
            onSuccess = { candidates ->
                if (_state.value.run?.transportRunId != transportRunId) return@fold
                // Students already listed on the run are not offered as candidates.
                val activeStudentIds = _state.value.run?.students.orEmpty()
                    .map { it.studentId }
                    .toSet()
                val expectedCandidates = candidates
                    .filterNot { it.studentId in activeStudentIds }
                manualStudentCandidatesCache.save(
                    session = sessionManager.currentSession(),
                    transportRunId = transportRunId,
                    candidates = expectedCandidates,
                    savedAtUtc = platformNow().toString(),
                )
                _state.value = _state.value.copy(
                    isLoadingManualStudentCandidates = false,
                    manualStudentCandidates = expectedCandidates,
                    isShowingCachedManualStudentCandidates = false,
                    manualStudentCandidatesError = null,
                )
            },
            onFailure = { throwable ->
                val current = _state.value
                if (current.run?.transportRunId == transportRunId) {
                    _state.value = current.copy(
                        isLoadingManualStudentCandidates = false,
                        manualStudentCandidatesError =
                            throwable.toTransportRunError(),
                    )
                }
            },
        )
    }

    // Removes one candidate from the shown list and writes the shortened list back to the cache,
    // so a later restore does not offer them again.
    private fun removeManualStudentCandidate(transportRunId: String, studentId: String) {
        val remaining = _state.value.manualStudentCandidates.filterNot {
            it.studentId == studentId
        }
        _state.value = _state.value.copy(manualStudentCandidates = remaining)
        manualStudentCandidatesCache.save(
            session = sessionManager.currentSession(),
            transportRunId = transportRunId,
            candidates = remaining,
            savedAtUtc = platformNow().toString(),
        )
    }

    private fun clearManualStudentCandidatesState() {
        _state.value = _state.value.copy(
            isLoadingManualStudentCandidates = false,
            manualStudentCandidates = emptyList(),
            isShowingCachedManualStudentCandidates = false,
            manualStudentCandidatesError = null,
        )
    }

    // Rereads the active run, applies it only if no newer read started, and emits a remote
    // completion when the run is gone. The default null key also clears any success message.
    private suspend fun reconcileActive(
        successMessageKey: String? = null,
    ) {
        val revision = ++activeRequestRevision
        repository.getActive().fold(
            onSuccess = { run ->
                if (revision == activeRequestRevision) {
                    // The run displayed before the read is what gets summarised if the server
                    // returns no run.
                    val completedRun = _state.value.run
                    if (completedRun?.transportRunId != run?.transportRunId) {
                        clearManualStudentCandidatesState()
                    }
                    serverRunSnapshot = run
                    _state.value = _state.value.copy(
                        run = run,
                        isLoading = false,
                        hasLoaded = true,
                        successMessage = successMessageKey,
                    )
                    if (run == null) clearManualEventState() else rebuildManualEventState()
                    if (run == null) completedRun?.let { emitCompletion(it, completedRemotely = true) }
                }
            },
            onFailure = { throwable ->
                if (revision == activeRequestRevision) {
                    _state.value = _state.value.copy(
                        operationError = throwable.toTransportRunError()
                            .copy(source = TransportRunErrorSource.Refresh),
                    )
                }
            },
        )
    }

    fun clearOperationMessage() {
        _state.value = _state.value.copy(
            operationError = null,
            successMessage = null,
        )
    }

    // Closes the realtime subscription and cancels every coroutine of this instance, including the
    // collectors started in `init`. No further calls are expected afterwards.
    fun dispose() {
        realtimeSubscription?.close()
        scope.cancel()
    }

    // Publishes a new navigation event and a summary counted from the given run's students. For
    // remote completions that run is the last one displayed, with any replayed local events
    // included.
    private fun emitCompletion(
        run: ActiveTransportRunDetails,
        completedRemotely: Boolean,
        completedAtUtc: String? = null,
    ) {
        // A completed run no longer needs its realtime listener.
        switchRealtimeSubscription(null)
        // Incrementing before publishing gives each completion a value never used before.
        completionEventCounter += 1
        _state.value = _state.value.copy(
            completionNavigationEvent = completionEventCounter,
            completionSummary = RunCompletionSummary(
                transportRunId = run.transportRunId,
                waitingCount = run.students.orEmpty().count {
                    it.state == ActiveTransportRunStudentState.NotSeen
                },
                onBoardCount = run.students.orEmpty().count {
                    it.state == ActiveTransportRunStudentState.OnBoard
                },
                droppedOffCount = run.students.orEmpty().count {
                    it.state == ActiveTransportRunStudentState.DroppedOff
                },
                exceptionCount = activeRunExceptionCount(run.students.orEmpty()),
                completedAtUtc = completedAtUtc,
                completedRemotely = completedRemotely,
            ),
        )
    }
}

/**
 * Five seconds between automatic re-syncs of Pending manual events.
 */
private const val MANUAL_EVENT_RETRY_DELAY_MILLISECONDS = 5_000L
