/*
 * Tests ActiveTransportRunViewModel against the stub backend, using the same repositories,
 * absence-push coordinator and tracking session from SharedAppSettings that the app uses. Before
 * each test the user is signed in and the afternoon run is started on the server; open then builds
 * the model, loads it and waits until the run and its manual-student candidates have settled, and
 * tearDown disposes it. Each test fires actions on the model and polls its state flow for the
 * outcome, then cross-checks the server by reading the active run back or the stub's recorded run
 * state. One test swaps in an offline-events repository that fails once to drive the retry path.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.TestBackend
import com.example.placeholder.data.models.ActiveTransportRunStudentState
import com.example.placeholder.data.models.ActiveTransportRunStudentState.DroppedOff
import com.example.placeholder.data.models.ActiveTransportRunStudentState.OnBoard
import com.example.placeholder.data.models.OfflineEventsBatchRequest
import com.example.placeholder.data.repository.OfflineEventsRepositoryContract
import com.example.placeholder.settings.SharedAppSettings
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The active-run screen's view model with the shared outboxes, caches, absence pushes and tracking
 * session, against the stub backend, where Omar's afternoon run (bus 12, QR code required) is
 * started before each test.
 */
@RunWith(RobolectricTestRunner::class)
class ActiveTransportRunViewModelTest {
    /**
     * Built per test by open, so a test can choose the offline repository; tearDown checks
     * isInitialized because some tests may never reach open.
     */
    private lateinit var model: ActiveTransportRunViewModel

    @Before fun setUp() {
        signedIn()
        // The run is Active on the stub before any model exists, so load finds it as the active
        // run.
        startRun(PM)
    }

    @After fun tearDown() { if (::model.isInitialized) model.dispose() }

    /**
     * offline is passed through as the model's offline-events repository; retryFailedEvent gives
     * one that fails its first submit.
     */
    private fun open(offline: OfflineEventsRepositoryContract? = null) {
        model = ActiveTransportRunViewModel(
            offlineEventsRepository = offline,
            absencePushes = SharedAppSettings.transportAbsencePushCoordinator,
            trackingSession = SharedAppSettings.activeRunTrackingSession,
        )
        model.load()
        // Loading completes in stages: all four conditions together make sure the candidate list
        // later tests read is loaded, finished and not the cached copy.
        awaitState("run") { it.run != null && it.manualStudentCandidates.isNotEmpty() && !it.isLoadingManualStudentCandidates && !it.isShowingCachedManualStudentCandidates }
    }

    private fun awaitState(what: String, done: (ActiveRunUiState) -> Boolean) =
        await(what = what, read = { model.state.value }, done = done)

    /**
     * Reads the state as the screen shows it, including locally queued events; onServer reads what
     * the backend holds, so the two differ while offline.
     */
    private fun shown(studentId: String) = model.state.value.run!!.students!!.first { it.studentId == studentId }

    /**
     * Fetches the active run again through the repository, so the result reflects what the server
     * has after any sync.
     */
    private fun onServer(studentId: String): ActiveTransportRunStudentState = runBlocking {
        SharedAppSettings.transportRunsRepository.getActive().getOrThrow()!!.students!!.first { it.studentId == studentId }.state
    }

    /** Records and waits until the server has the event and the screen shows [expected]. */
    private fun recordAndSync(studentId: String, boarding: Boolean, expected: ActiveTransportRunStudentState) {
        model.record(studentId, boarding)
        // Requiring both an empty pending set and the shown state waits for the event to be
        // confirmed, not merely recorded locally.
        awaitState("$studentId synced") { it.pendingStudentIds.isEmpty() && shown(studentId).state == expected }
    }

    @Test fun loadRecordBoardedThenExitedAndLocation() {
        open()
        assertEquals(PM, model.state.value.run!!.transportRunId)
        assertTrue(model.state.value.canRecordAttendance)
        recordAndSync("s-101", boarding = true, OnBoard)
        assertEquals(OnBoard, onServer("s-101"))
        // Boarding twice is not offered; the exit is.
        model.record("s-101", boarding = true)
        // Checked without waiting: a refused record queues nothing, so the pending set is already
        // empty.
        assertTrue(model.state.value.pendingStudentIds.isEmpty())
        recordAndSync("s-101", boarding = false, DroppedOff)
        assertEquals(DroppedOff, onServer("s-101"))

        model.setLocationPermissionGranted(true)
        // One sample with 8 m accuracy; the server should afterwards hold exactly one ping for the
        // run.
        model.recordLocation(33.5150, 36.2790, accuracyMeters = 8.0)
        awaitState("location live") { it.locationStatus == RunLocationStatus.Live }
        // The tracking session is shared, so Live may be left from an earlier run: the ping decides.
        await(what = "ping on the server", read = { TestBackend.stub.state.runs.getValue(PM).pings.size }) { it == 1 }
        // Revoking permission moves the status to PermissionRequired whatever pings were sent.
        model.setLocationPermissionGranted(false)
        awaitState("permission") { it.locationStatus == RunLocationStatus.PermissionRequired }
    }

    @Test fun recordOfflineThenSyncWhenBackOnline() {
        open()
        // While offline, record queues locally: the pending count rises to 1 and the shown state
        // becomes OnBoard while the server still has NotSeen.
        model.setOnline(false)
        model.record("s-102", boarding = true)
        assertEquals(1, model.state.value.pendingManualEventCount)
        assertEquals(OnBoard, shown("s-102").state)
        assertEquals(ActiveTransportRunStudentState.NotSeen, onServer("s-102"))
        // Back online the queued event is submitted; zero pending and no sync problems show the
        // queue drained.
        model.setOnline(true)
        awaitState("synced") { it.pendingManualEventCount == 0 && it.syncProblems.isEmpty() }
        assertEquals(OnBoard, onServer("s-102"))
    }

    @Test fun retryFailedEvent() {
        // failures-- > 0 compares before decrementing: the first submit sees 1 and fails, the
        // counter drops to 0, and later submits reach the shared repository.
        var failures = 1
        open(object : OfflineEventsRepositoryContract {
            override suspend fun submit(request: OfflineEventsBatchRequest) =
                if (failures-- > 0) Result.failure(IOException("Connection reset"))
                else SharedAppSettings.offlineEventsRepository.submit(request)
        })
        model.setOnline(false)
        // Recorded while offline, so the submit happens on reconnect and meets the injected
        // failure.
        model.record("s-103", boarding = true)
        model.setOnline(true)
        val failed = awaitState("retryable") { "s-103" in it.retryableStudentIds }
        // The IOException is reported as a TemporaryFailure, the kind that puts the student among
        // the retryable ids.
        assertEquals(ManualEventSyncProblemKind.TemporaryFailure, failed.syncProblems.single().kind)
        // The counter is now 0, so this resubmission goes through to the server.
        model.retry("s-103")
        awaitState("synced") { it.syncProblems.isEmpty() && it.pendingManualEventCount == 0 }
        assertEquals(OnBoard, onServer("s-103"))
    }

    @Test fun boardUnexpectedStudentAndSendDelayNotice() {
        open()
        val candidate = model.state.value.manualStudentCandidates.first { it.studentId == "s-105" }
        // A reason of only spaces is rejected with BadRequest, and the error is already in state
        // without waiting.
        model.boardUnexpectedStudent(candidate, "  ")
        assertEquals(TransportRunErrorKind.BadRequest, model.state.value.operationError!!.kind)
        model.boardUnexpectedStudent(candidate, "Sibling of a rider")
        awaitState("boarded") { it.pendingStudentIds.isEmpty() && it.run!!.students!!.any { s -> s.studentId == "s-105" && s.state == OnBoard } }
        // isExpected is false for a student boarded from the candidates, and the candidates list
        // no longer offers that student.
        assertFalse(shown("s-105").isExpected)
        assertTrue(model.state.value.manualStudentCandidates.none { it.studentId == "s-105" })

        // Zero minutes is rejected at once with the InvalidDuration error code.
        model.sendDelayNotice(0, "Traffic")
        assertEquals("TransportRunDelay.InvalidDuration", model.state.value.delayNoticeError!!.errorCode)
        // The reason is sent with surrounding spaces; the result checked below holds it trimmed.
        model.sendDelayNotice(15, "  Traffic jam on the main road ")
        val sent = awaitState("delay notice") { !it.isSendingDelayNotice && it.delayNoticeResult != null }.delayNoticeResult!!
        assertEquals(15, sent.delayMinutes)
        assertEquals("Traffic jam on the main road", sent.reason)
    }

    @Test fun completeWithAndWithoutVehicleQrCode() {
        open()
        recordAndSync("s-101", boarding = true, OnBoard)
        // One student is still on board, so completing without confirming remaining students is
        // refused with BadRequest.
        model.complete(confirmStudentsRemaining = false)
        assertEquals(TransportRunErrorKind.BadRequest, model.state.value.operationError!!.kind)
        // Once confirmed, this run requires the bus QR code, so the model requests a scan for
        // vehicle v-12 instead of completing.
        model.complete(confirmStudentsRemaining = true, "Guardian collects her at school")
        assertEquals("v-12", awaitState("scanner") { it.vehicleQrScanRequest != null }.vehicleQrScanRequest!!.vehicleId)
        // A code that does not match the vehicle gives VehicleQrCodeInvalid together with a new
        // scan request.
        model.submitVehicleQrCode("QR-BUS-7")
        val rescan = awaitState("rescan") { it.vehicleQrScanRequest != null }
        assertEquals("TransportRun.VehicleQrCodeInvalid", rescan.operationError!!.errorCode)
        model.submitVehicleQrCode("QR-BUS-12")
        val done = awaitState("completed") { it.completionSummary != null }
        assertNull(done.run)
        // The completion time is copied from the actual summary, so the equality checks every
        // other field.
        assertEquals(RunCompletionSummary(PM, 3, 1, 0, 0, done.completionSummary!!.completedAtUtc, false), done.completionSummary)
        model.consumeCompletionNavigation()
        // A later rebuild of the recorded events (back in front, a sync) does not bring the run back.
        model.rebuildManualEventState()
        assertNull(model.state.value.run)

        // Bus 7 of the other run has no QR code, so completion goes straight through.
        startRun("run-north-b", "Field trip")
        // A fresh load picks up the new active run.
        model.load()
        awaitState("second run") { it.run?.transportRunId == "run-north-b" }
        model.complete(confirmStudentsRemaining = false)
        val second = awaitState("second completed") { it.completionSummary?.transportRunId == "run-north-b" }
        // No scan request and a navigation event present show this completion went straight
        // through.
        assertNull(second.vehicleQrScanRequest)
        assertNotNull(second.completionNavigationEvent)
    }

    @Test fun exitAwayFromStopAsksForExplanation() {
        open()
        recordAndSync("s-104", boarding = true, OnBoard)
        // The exit carries coordinates away from the student's planned stop with 10 m accuracy,
        // which the model assesses against the stop.
        model.record("s-104", boarding = false, latitude = 33.60, longitude = 36.40, accuracyMeters = 10.0)
        val alert = awaitState("exit alert") { it.exitLocationAlert != null }.exitLocationAlert!!
        assertTrue(alert.assessment.isOutsidePlannedStop)
        assertEquals("Yazan Khoury", alert.studentDisplayName)
        // A one-space explanation is refused at once with BadRequest.
        model.saveExitLocationExplanation(" ")
        assertEquals(TransportRunErrorKind.BadRequest, model.state.value.operationError!!.kind)
        model.saveExitLocationExplanation("Guardian met the bus at the clinic")
        // On success the alert clears and the success message key is set.
        awaitState("explanation saved") { it.exitLocationAlert == null && it.successMessage == "exit_explanation_saved" }
        // The stub stores explanations under the alert's student event id.
        assertNotNull(TestBackend.stub.state.runs.getValue(PM).explanations[alert.studentEventId])
    }
}
