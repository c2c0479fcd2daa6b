/*
 * Runs the emergency button on the active trip page. A press-hold of 3000 ms leads to an explicit
 * confirmation. The confirmation stores a pending record, holding a new request id and timestamp,
 * through the store before any network call. kick then either sends that record with
 * repository.raise or asks repository.open for the run's current incident. publish turns the
 * stored record plus any transient error into EmergencyUiState. Lifecycle calls (setForeground,
 * setVisible, setOnline, bind) change shared flags, and most entry points first call syncIdentity,
 * which wipes per-session state when the session scope changes. dispose must be called to stop all
 * coroutines.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.EmergencyDetails
import com.example.placeholder.data.models.EmergencyRecord
import com.example.placeholder.data.models.RaiseEmergencyRequest
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.SessionScope
import com.example.placeholder.data.network.currentScope
import com.example.placeholder.data.network.platformNow
import com.example.placeholder.data.repository.EmergenciesRepositoryContract
import com.example.placeholder.data.repository.EmergencyStore
import kotlin.random.Random
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Duration of the emergency press-hold, in milliseconds. */
const val EMERGENCY_HOLD_MILLIS = 3000L

/** Returns a clock giving the milliseconds elapsed since this call, on a monotonic time source. */
internal fun monotonicClock(): () -> Long {
    // The mark is taken once, when monotonicClock is called, so each call of the returned lambda
    // measures from that moment; a call 250 ms later returns 250. Wall-clock changes do not affect
    // the readings.
    val mark = TimeSource.Monotonic.markNow()
    return { mark.elapsedNow().inWholeMilliseconds }
}

/** Random version-4 UUID string in lowercase hex. */
internal fun emergencyUuid(): String {
    // Builds the 8-4-4-4-12 layout one character at a time. Indexes 8, 13, 18 and 23 are hyphens,
    // index 14 is the version digit 4, and index 19 is the variant digit, one of 8, 9, a or b.
    // Every other position is a random hex digit.
    val hexDigits = "0123456789abcdef"
    return buildString {
        repeat(36) { index ->
            append(
                when (index) {
                    8, 13, 18, 23 -> '-'
                    14 -> '4'
                    19 -> "89ab"[Random.nextInt(4)]
                    else -> hexDigits[Random.nextInt(16)]
                }
            )
        }
    }
}

/**
 * Arabic failure message for an emergency error code; unknown codes get the
 * invalid-request message.
 */
fun emergencyFailureMessage(code: String): String = when (code) {
    "Emergency.ActiveRunRequired" ->
        "لم يصل البلاغ — انتهت الرحلة قبل قبول الطلب. تواصلي مع المدرسة مباشرة."
    "Emergency.AccessDenied", "Emergency.NotFound" ->
        "لم يصل البلاغ — لا تتوفر صلاحية أو لم تعد الرحلة متاحة. تواصلي مع المدرسة مباشرة."
    "Emergency.ClientEventConflict" ->
        "لم يصل البلاغ بعد — تعارض في الطلب المحفوظ. تواصلي مع المدرسة مباشرة."
    else ->
        "لم يصل البلاغ — بيانات الطلب غير صحيحة. تواصلي مع المدرسة مباشرة."
}

/** Emergency error codes treated as terminal. */
internal val terminalCodes: Set<String> = setOf(
    "Emergency.ClientEventConflict",
    "Emergency.ActiveRunRequired",
    "Emergency.AccessDenied",
    "Emergency.NotFound",
    "Emergency.InvalidRequest"
)

/**
 * uuid, utcNow, monotonicMillis and loadActiveRun are injectable. When loadActiveRun is null,
 * active-run polling never starts and the run comes only from bind.
 */
class EmergencyViewModel(
    private val repository: EmergenciesRepositoryContract,
    private val store: EmergencyStore,
    private val session: SessionManager,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val uuid: () -> String = ::emergencyUuid,
    private val utcNow: () -> String = { platformNow().toString() },
    private val monotonicMillis: () -> Long = monotonicClock(),
    private val loadActiveRun: (suspend () -> Result<ActiveTransportRunDetails?>)? = null,
) {
    private val _state = MutableStateFlow(EmergencyUiState())
    val state: StateFlow<EmergencyUiState> = _state
    // SupervisorJob keeps one failed child coroutine from cancelling the session collector or the
    // other loops.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Session scope the current state belongs to; syncIdentity compares it with
    // session.currentScope() to detect a switch.
    private var identity = session.currentScope()
    private var runId: String? = null
    private var active = false
    private var visible = false
    private var settingsVisible = false
    private var activeRunJob: Job? = null
    private var foreground = false
    private var online = true
    // Stored record for identity and runId, or null when none is stored; only restore and a
    // successful save assign it.
    private var record: EmergencyRecord? = null
    // Set when a store read or save throws. It blocks eligibility and kick, and its message wins
    // in publish until a later read or save succeeds.
    private var storageFailed = false
    private var pollJob: Job? = null
    private var requestJob: Job? = null
    private var holdJob: Job? = null
    // Snapshot taken when a hold completes; confirmEmergency only acts if owner, run and session
    // generation still match.
    private var confirmationOwner: SessionScope? = null
    private var confirmationRunId: String? = null
    private var confirmationGeneration: Long? = null
    // Monotonic time of the last open-incident check; resetting it to LAST_CHECK_NEVER makes the
    // next kick check at once.
    private var lastCheck = LAST_CHECK_NEVER

    init {
        // Every scopeChanges emission calls syncIdentity, which does nothing unless the current
        // scope differs from identity.
        scope.launch { session.scopeChanges.collect { syncIdentity() } }
    }
    // On a session switch it cancels the hold, the confirmation and any request, clears the run
    // binding and record, resets the UI state, then restore reads the new identity's record with a
    // null run id.
    private fun syncIdentity() {
        val next = session.currentScope()
        if (next == identity) return
        cancelHold()
        cancelEmergencyConfirmation()
        requestJob?.cancel(); requestJob = null; identity = next; runId = null; active = false
        record = null; storageFailed = false; _state.value = EmergencyUiState(); restore()
    }
    // A change of run id or active flag cancels hold and confirmation. The in-flight request is
    // cancelled only when nothing is being sent and no record is pending, so a queued send
    // outlives a run change. lastCheck is reset so the new run is checked at once. A stored record
    // for another run is re-read unless it is pending.
    fun bind(run: ActiveTransportRunDetails?) { syncIdentity(); val id = run?.transportRunId; val isActive = run?.status == TransportRunStatus.Active
        if (runId != id || active != isActive) { cancelHold(); cancelEmergencyConfirmation(); if (!_state.value.isSending && record?.pending != true) {
            requestJob?.cancel(); requestJob = null; _state.value = _state.value.copy(isChecking = false)
        }; runId = id; active = isActive; restore(); lastCheck = LAST_CHECK_NEVER }
        if ((record?.transportRunId) != id && record?.pending != true) restore(); publish(); kick() }
    // Hiding clears runId and active, so bind has to supply the run again once the page is shown.
    fun setVisible(value: Boolean) { visible = value; if (!value) { cancelHold(); cancelEmergencyConfirmation(); active = false; runId = null }; restore(); publish(); kick() }
    // Settings visibility sets plain visibility as well and restarts active-run polling.
    fun setSettingsVisible(value: Boolean) { settingsVisible = value; setVisible(value); updateActiveRunPolling() }
    // Always cancels the existing loop and starts a new one only when settings are visible, the
    // app is in foreground and a loader was given. Each pass records the session generation, shows
    // the checking message, loads, and binds the run only if the generation is unchanged. A failed
    // load binds null, which disables the button. The pass then waits 15 s.
    private fun updateActiveRunPolling() {
        val load = loadActiveRun
        activeRunJob?.cancel(); activeRunJob = null
        if (!settingsVisible || !foreground || load == null) return
        activeRunJob = scope.launch { while (settingsVisible && foreground) { val scope = session.scopeChanges.value
            _state.value = _state.value.copy(availabilityMessage = "جارٍ التحقق من الرحلة النشطة…")
            // Results from a previous session generation are ignored.
            val result = load(); if (scope == session.scopeChanges.value && settingsVisible && foreground) {
                val run = result.getOrNull(); bind(run)
                _state.value = _state.value.copy(availabilityMessage = if (result.isFailure) "تعذر التحقق من الرحلة النشطة. ستتم إعادة المحاولة تلقائيًا." else "يتفعّل زر الطوارئ أثناء رحلة نشطة فقط")
            }
            delay(ACTIVE_RUN_REFRESH_MS)
        } } }
    // Going to background cancels hold, confirmation and the poll loop, but not an in-flight
    // request. Coming to foreground restores the record, starts the loop and kicks.
    fun setForeground(value: Boolean) { val changed = foreground != value; foreground = value; if (!value) { cancelHold(); cancelEmergencyConfirmation() }
        if (changed) updateActiveRunPolling(); syncIdentity()
        if (value) { restore(); startLoop(); kick() } else { pollJob?.cancel(); pollJob = null }
        publish() }
    // Going online resets lastCheck so an open check is due at once; going offline only stops new
    // kicks.
    fun setOnline(value: Boolean) { online = value; if (value) { lastCheck = LAST_CHECK_NEVER; kick(); updateActiveRunPolling() } }
    // Without an identity nothing is read. A read error only sets storageFailed and leaves record
    // unchanged.
    private fun restore() { val current = identity ?: return; try { record = store.read(current, runId); storageFailed = false } catch (_: Exception) { storageFailed = true }; publish() }
    // record changes only after store.save returns, so memory never gets ahead of storage; returns
    // false on failure.
    private fun save(value: EmergencyRecord): Boolean = try { store.save(value); record = value; storageFailed = false; true } catch (_: Exception) { storageFailed = true; false }
    // Ignored when not eligible or while a hold is running. Owner, generation and run are
    // recorded, and the loop ends as soon as any of them changes or eligibility is lost. Progress
    // is elapsed/3000 clamped to 0..1, so 1500 ms gives 0.5. Updates come every 25 ms. At 3000 ms
    // the confirmation snapshot is stored, and awaitingConfirmation makes eligible() false.
    // Progress returns to 0 whichever way the loop ends.
    fun beginHold() { syncIdentity(); if (!eligible()) return; if (holdJob?.isActive == true) return
        val owner = identity; val generation = session.scopeChanges.value; val expected = runId; val started = monotonicMillis()
        // The button has to be held for EMERGENCY_HOLD_MS before confirmation is asked for.
        holdJob = scope.launch { while (isActive && owner == session.currentScope() && generation == session.scopeChanges.value && expected == runId && eligible()) {
            val elapsed = monotonicMillis() - started
            _state.value = _state.value.copy(progress = (elapsed.toFloat() / EMERGENCY_HOLD_MS).coerceIn(0f, 1f))
            if (elapsed >= EMERGENCY_HOLD_MS) { confirmationOwner = owner; confirmationRunId = expected; confirmationGeneration = generation
                _state.value = _state.value.copy(canHold = false, awaitingConfirmation = true); publish(); break }
            delay(EMERGENCY_PROGRESS_MS)
        }; _state.value = _state.value.copy(progress = 0f) }
    }
    fun cancelHold() { holdJob?.cancel(); holdJob = null; _state.value = _state.value.copy(progress = 0f) }
    // The confirmation is cleared before the checks, so it is used at most once. Any mismatch in
    // owner, generation, run or eligibility drops it with only a publish. Otherwise the new
    // request is saved as pending before any network call. If the save fails nothing is sent and
    // publish shows the storage message. If it succeeds, a running check is cancelled so kick can
    // start the send.
    fun confirmEmergency() { syncIdentity(); if (!_state.value.awaitingConfirmation) return; val owner = confirmationOwner; val expected = confirmationRunId; val generation = confirmationGeneration; clearConfirmation()
        if (owner == null || expected == null || generation != session.scopeChanges.value || owner != session.currentScope() || owner != identity || expected != runId || !eligible()) { publish(); return }
        val request = RaiseEmergencyRequest(uuid(), utcNow()); if (save(EmergencyRecord(owner.userAccountId, owner.tenantId, expected, request, true))) { requestJob?.cancel(); requestJob = null; publish(); kick() } else publish() }
    // Returns early when there is nothing to cancel, which avoids a needless publish.
    fun cancelEmergencyConfirmation() { if (!_state.value.awaitingConfirmation && confirmationOwner == null) return; clearConfirmation(); publish() }
    private fun clearConfirmation() { confirmationOwner = null; confirmationRunId = null; confirmationGeneration = null; _state.value = _state.value.copy(awaitingConfirmation = false, progress = 0f) }
    // A record for the current run blocks holding unless it has no failure code and either no
    // incident or a Resolved one. With a stored New incident for run A, this is false while bound
    // to A and true while bound to B.
    private fun eligible() = foreground && visible && active && runId != null && identity != null && identity == session.currentScope() && !storageFailed && !_state.value.awaitingConfirmation &&
        record?.pending != true && (record?.transportRunId != runId || (record?.failureCode == null && (record?.incident == null || record?.incident?.emergency?.status == "Resolved")))
    // Terminal failures cannot be retried; otherwise the open check is forced due and kick runs.
    fun retry() { syncIdentity(); if (record?.failureCode in terminalCodes) return; lastCheck = LAST_CHECK_NEVER; kick() }
    // A pending record keeps the loop going even when the page is hidden; an unresolved incident
    // keeps it going only while visible with a bound run.
    private fun needsLoop(): Boolean = foreground && identity != null && record?.failureCode !in terminalCodes &&
        (record?.pending == true || (visible && runId != null && record?.incident != null && record?.incident?.emergency?.status != "Resolved"))
    // Called at the end of every publish, so the 5 s loop starts and stops as state changes; kick
    // skips a tick while a request is running.
    private fun startLoop() { val wanted = needsLoop()
        if (!wanted) { pollJob?.cancel(); pollJob = null; return }; if (pollJob?.isActive == true) return
        pollJob = scope.launch { while (isActive && needsLoop()) { kick(); delay(5000L) } } }
    // Runs at most one request job at a time, and a pending send takes priority over a refresh. A
    // refresh needs 15000 ms since lastCheck: with lastCheck 10000 and now 20000 the gap of 10000
    // skips it, and LAST_CHECK_NEVER always passes. The flags are cleared and publish runs only if
    // the session is still the owner. The refresh branch is taken only when runId was non-null at
    // decision time.
    private fun kick() { syncIdentity(); val owner = identity ?: return; if (!foreground || !online || storageFailed || requestJob?.isActive == true) return
        val queued = record
        val pending = queued?.let { it.pending && it.failureCode !in terminalCodes } ?: false
        val refresh = visible && runId != null && queued?.incident?.emergency?.status != "Resolved" && (monotonicMillis() - lastCheck >= ACTIVE_TERMINAL_REFRESH_MS) && queued?.failureCode !in terminalCodes
        if (!pending && !refresh) return
        requestJob = scope.launch { _state.value = _state.value.copy(isSending = pending, isChecking = !pending)
            if (pending) send(owner, queued) else checkOpen(owner, runId!!)
            if (identity == owner && session.currentScope() == owner) { _state.value = _state.value.copy(isSending = false, isChecking = false); publish() } } }
    // Results are dropped if the session changed meanwhile. OpenIncidentExists switches to
    // checkOpen with the queued record, so the found incident keeps the original request. Terminal
    // codes are saved with pending false and the code. Other failures stay pending for the loop,
    // and a failure without an ApiException code shows Emergency.Unconfirmed.
    private suspend fun send(owner: SessionScope, queued: EmergencyRecord) { val request = queued.request ?: return; val target = queued.transportRunId
        val result = repository.raise(owner, target, request)
        if (session.currentScope() != owner || identity != owner) return
        result.fold(
            onSuccess = { accept(owner, queued.transportRunId, it.incident, queued) },
            onFailure = { val code = (it as? ApiException)?.errorCode
                if (code == "Emergency.OpenIncidentExists") checkOpen(owner, target, queued) else {
                    val terminal = code in terminalCodes; save(queued.copy(pending = !terminal, failureCode = if (terminal) code else null))
                    _state.value = _state.value.copy(errorCode = code ?: "Emergency.Unconfirmed")
                } })
    }

    // lastCheck is set before the call, so throttling counts from the start of the check. A found
    // incident is accepted against the conflicting record or the current one. If none is open but
    // a stored incident belongs to this run, its details are fetched by id to learn its final
    // state. Otherwise errorCode is cleared, except on the conflict path.
    private suspend fun checkOpen(owner: SessionScope, target: String, pendingConflict: EmergencyRecord? = null) {
        lastCheck = monotonicMillis()
        val result = repository.open(owner, target)
        if (session.currentScope() != owner || identity != owner) return
        result.fold(
            onSuccess = { incident -> when { incident != null -> accept(owner, target, incident, pendingConflict ?: record); incident == null -> {
                val existing = record?.incident
                if (existing != null && existing.emergency.transportRunId == target) {
                    val stable = repository.details(owner, existing.emergency.id)
                    if (session.currentScope() != owner || identity != owner) return else stable.fold(
                        onSuccess = { accept(owner, target, it, record) },
                        onFailure = { _state.value = _state.value.copy(errorCode = "Emergency.StatusUnavailable") })
                } else if (pendingConflict == null) _state.value = _state.value.copy(errorCode = null)
            } } },
            onFailure = { _state.value = _state.value.copy(errorCode = (it as? ApiException)?.errorCode ?: "Emergency.StatusUnavailable") }
        )
    }

    // Rejects an incident for another run and ignores an older version of the stored incident:
    // stored version 5 stays when version 4 arrives. Otherwise it saves a non-pending record that
    // keeps the earlier request.
    private fun accept(owner: SessionScope, target: String, incident: EmergencyDetails, previous: EmergencyRecord?) {
        if (incident.emergency.transportRunId != target) {
            _state.value = _state.value.copy(errorCode = "Emergency.ResponseMismatch")
            return
        }
        val old = previous?.incident?.emergency
        // A newer version of the same incident is already stored.
        if (old != null && old.id == incident.emergency.id && old.version > incident.emergency.version) return
        save(EmergencyRecord(owner.userAccountId, owner.tenantId, target, previous?.request, false, incident = incident))
        _state.value = _state.value.copy(errorCode = null)
    }

    // Message priority is storage failure, then terminal failure code, pending, incident status,
    // and last the transient error. A stored failure code overrides the transient errorCode.
    // canRetry needs a pending record or an error, and no terminal code.
    private fun publish() { val failed = record?.failureCode
        val status = record?.incident?.emergency?.status
        val finalFailureCode = failed ?: _state.value.errorCode
        val message = when {
            storageFailed -> "لم يصل البلاغ بعد — تعذر حفظ الطلب على الجهاز."
            failed != null -> emergencyFailureMessage(failed)
            record?.pending == true -> "لم يصل البلاغ بعد"
            status == "Resolved" -> "تمت معالجة البلاغ من الإدارة"
            status == "Acknowledged" -> "تم استلام البلاغ من الإدارة"
            status == "New" -> "تم تسجيل البلاغ، بانتظار استلام الإدارة"
            status != null -> "تم تسجيل البلاغ، حالة الإدارة غير متاحة حاليًا"
            finalFailureCode != null -> "تعذر التحقق من البلاغ الحالي. يمكنك الضغط للإبلاغ عن طارئ."
            else -> null
        }
        _state.value = _state.value.copy(
            errorCode = finalFailureCode, transportRunId = record?.transportRunId, pending = record?.pending == true,
            status = status, acknowledgedBy = record?.incident?.acknowledgedByDisplayName,
            message = message, canHold = eligible(), canRetry = (record?.pending == true || finalFailureCode != null) && record?.failureCode !in terminalCodes)
        startLoop() }

    private companion object {
        /**
         * Interval between active-run loads while settings are visible.
         */
        const val ACTIVE_RUN_REFRESH_MS = 15_000L
        /**
         * Minimum gap between open-incident checks started by kick.
         */
        const val ACTIVE_TERMINAL_REFRESH_MS = 15_000L
        const val EMERGENCY_HOLD_MS = 3_000L
        /**
         * Progress tick of the hold loop, about 40 updates per second.
         */
        const val EMERGENCY_PROGRESS_MS = 25L
        // Far enough in the past that the next check is always due.
        const val LAST_CHECK_NEVER = Long.MIN_VALUE / 2
    }
    // Cancels the session collector and every loop and request; coroutines launched later on this
    // cancelled scope do not run.
    fun dispose() = scope.cancel()
}
