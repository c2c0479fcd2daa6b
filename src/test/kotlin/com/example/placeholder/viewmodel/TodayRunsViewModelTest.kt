/*
 * Tests the today-runs view model against the stub in two cases. The first loads the runs and
 * shows a run's assigned details. The second starts a run outside its window, which first asks for
 * a reason and then succeeds with one.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.TransportRunStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The today tab's view model with its shared defaults, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class TodayRunsViewModelTest {
    /**
     * lazy delays construction until a test first uses the model, which is after setUp has reset
     * the stub and signed in.
     */
    private val model by lazy { TodayRunsViewModel() }

    @Before fun setUp() { signedIn() }

    private fun awaitState(what: String, done: (TodayRunsUiState) -> Boolean) =
        await(what = what, read = { model.state.value }, done = done)

    @Test fun loadTodayThenShowAssignedDetails() {
        model.load()
        val loaded = awaitState("today's runs") { it.hasLoaded && !it.isInitialLoading && !it.isShowingCachedData }
        // Scheduled runs by start time come before the completed one.
        assertEquals(listOf(PM, "run-north-b", "run-north-early"), loaded.runs.map { it.id })
        assertEquals(false, loaded.hasMore)
        model.showAssignedDetails("run-north-b")
        val details = awaitState("details") { it.assignedDetails != null }.assignedDetails!!
        assertEquals(setOf("s-103", "s-104"), details.students.map { it.studentId }.toSet())
        model.dismissAssignedDetails()
        // Read without await, because dismissing is expected to clear the details synchronously.
        assertNull(model.state.value.assignedDetails)
        model.dispose()
    }

    @Test fun startOutsideWindowNeedsReason() {
        model.load()
        awaitState("today's runs") { it.runs.isNotEmpty() && !it.isShowingCachedData }
        // Without a reason the start is refused, which leaves no active run and sets the refused
        // run's id for the reason prompt.
        model.start("run-north-b")
        val refused = awaitState("reason request") { it.startReasonRequestedRunId != null }
        assertEquals("run-north-b", refused.startReasonRequestedRunId)
        assertEquals("TransportRun.StartExceptionReasonRequired", refused.error!!.errorCode)
        assertNull(refused.activeRun)

        // The pending request is cleared before retrying with a reason.
        model.clearStartReasonRequest()
        model.start("run-north-b", "School trip leaves early")
        val started = awaitState("active run") { it.activeRun != null && it.startingRunId == null }
        assertEquals("run-north-b", started.activeRun!!.transportRunId)
        assertEquals(TransportRunStatus.Active, started.runs.first { it.id == "run-north-b" }.status)
        // The navigation event is 1 after the first successful start, and consuming it sets it
        // back to null.
        assertEquals(1L, started.activeRunNavigationEvent)
        model.consumeActiveRunNavigation()
        assertNull(model.state.value.activeRunNavigationEvent)
        model.dispose()
    }
}
