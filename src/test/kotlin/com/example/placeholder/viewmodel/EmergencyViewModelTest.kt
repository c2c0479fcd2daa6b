/*
 * Runs the emergency view model through hold, confirmation and sending against the stub backend,
 * and reads its state flow with await after each step. holdAndConfirm sets the online, foreground
 * and settings-visible flags and waits for canHold. It then calls beginHold before
 * confirmEmergency. The first test uses the shared instance from SharedAppSettings. The second
 * builds its own model, whose repository fails the first raise, to check retry.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.TestBackend
import com.example.placeholder.data.models.RaiseEmergencyRequest
import com.example.placeholder.data.network.SessionScope
import com.example.placeholder.data.repository.EmergenciesRepository
import com.example.placeholder.data.repository.EmergenciesRepositoryContract
import com.example.placeholder.data.repository.EmergencyStore
import com.example.placeholder.settings.SharedAppSettings
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The emergency panel's view model (on Main, as in the app) against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class EmergencyViewModelTest {
    /**
     * Returns the first polled state that satisfies done, so callers assert on that snapshot and
     * not on a later value.
     */
    private fun EmergencyViewModel.awaitState(what: String, done: (EmergencyUiState) -> Boolean) =
        await(what = what, read = { state.value }, done = done)

    /** The panel is shown in the foreground; the view model finds the active run itself. */
    private fun EmergencyViewModel.holdAndConfirm() {
        setOnline(true)
        setForeground(true)
        setSettingsVisible(true)
        awaitState("can hold") { it.canHold }
        beginHold()
        awaitState("confirmation") { it.awaitingConfirmation }
        // While confirmation is pending, canHold is expected to read false.
        assertFalse(state.value.canHold)
        confirmEmergency()
    }

    @Test fun holdConfirmAndSend() {
        signedIn()
        startRun(PM)
        val model = SharedAppSettings.emergencyViewModel
        // The instance comes from SharedAppSettings, so any hold left in progress is cancelled
        // before starting.
        model.cancelHold()
        model.holdAndConfirm()
        val sent = model.awaitState("sent") { it.status == "New" && !it.pending }
        assertEquals(PM, sent.transportRunId)
        assertEquals("تم تسجيل البلاغ، بانتظار استلام الإدارة", sent.message)
        // Exactly one emergency reached the stub, so the send was not repeated.
        assertEquals(1, TestBackend.stub.state.emergencies.size)
        model.setSettingsVisible(false)
        model.setForeground(false)
    }

    @Test fun retryAfterFailure() {
        signedIn()
        startRun("run-north-b", "Field trip")
        val backend = EmergenciesRepository(SharedAppSettings.authenticatedHttpClient)
        // The first raise reads failures as 1, drops it to 0 and fails with a timeout; every later
        // raise goes to the real repository.
        var failures = 1
        // Each read of monotonicMillis adds 500 first, giving 500, 1000, 1500 and so on.
        var clock = 0L
        val model = EmergencyViewModel(
            repository = object : EmergenciesRepositoryContract by backend {
                override suspend fun raise(scope: SessionScope, runId: String, request: RaiseEmergencyRequest) =
                    if (failures-- > 0) Result.failure(IOException("Timeout")) else backend.raise(scope, runId, request)
            },
            store = EmergencyStore(SharedAppSettings.preferences),
            session = SharedAppSettings.sessionManager,
            monotonicMillis = { clock += 500; clock },
            loadActiveRun = { SharedAppSettings.transportRunsRepository.getActive() },
        )
        model.holdAndConfirm()
        val failed = model.awaitState("failure") { it.errorCode == "Emergency.Unconfirmed" }
        assertTrue(failed.pending && failed.canRetry)
        assertEquals("لم يصل البلاغ بعد", failed.message)
        model.retry()
        val sent = model.awaitState("sent") { it.status == "New" && !it.pending }
        assertFalse(sent.canRetry)
        // The timed-out attempt never called the backend, so after the retry there is exactly one
        // emergency.
        assertEquals("run-north-b", TestBackend.stub.state.emergencies.single().runId)
        model.dispose()
    }
}
