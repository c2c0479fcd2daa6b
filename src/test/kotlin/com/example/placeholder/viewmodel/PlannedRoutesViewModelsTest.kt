/*
 * Tests three planned-route view models against the stub, signing in afresh before each test: the
 * assigned routes list and its cache, one route's prepare, move and approve, and a correction to a
 * student's service point. Each test calls load, waits with await for a settled state, acts, waits
 * again, then disposes the model. In the route test prepare must come first. The stub refuses to
 * move or approve stops marked stale, and only prepare clears that mark.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.PlannedRouteStatus
import com.example.placeholder.data.models.PlannedStopKind
import com.example.placeholder.settings.SharedAppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The routes tab, route details and service point view models with shared defaults, against the stub. */
@RunWith(RobolectricTestRunner::class)
class PlannedRoutesViewModelsTest {
    @Before fun setUp() { signedIn() }

    @Test fun loadAssignedRoutes() {
        val model = AssignedRoutesViewModel()
        model.load()
        val loaded = await(what = "routes", read = { model.state.value }) { it.hasLoaded && !it.isInitialLoading && !it.showingCachedData }
        assertEquals(setOf("pr-north-am", "pr-north-pm", "pr-north-b"), loaded.routes.map { it.plannedRouteId }.toSet())
        // The loaded routes must equal what the cache holds for the current session, so loading
        // also fills the cache.
        assertEquals(loaded.routes, SharedAppSettings.assignedRoutesCache.read(SharedAppSettings.sessionManager.currentSession())!!.routes)
        model.dispose()
    }

    @Test fun prepareMoveStopAndApprove() {
        val model = AssignedRouteDetailsViewModel("pr-north-am")
        fun awaitState(what: String, done: (AssignedRouteDetailsUiState) -> Boolean) =
            await(what = what, read = { model.state.value }, done = done)
        model.load()
        val loaded = awaitState("details") { it.details != null && !it.showingCachedMap && !it.isInitialLoading }
        assertTrue(loaded.canPrepare)
        assertFalse(loaded.canApprove)

        model.prepare()
        val prepared = awaitState("prepared") { it.mutation == null && it.prepareResult != null }
        assertFalse(prepared.details!!.stopsAreStale)
        // The new flat of one student became a new stop, which the supervisor puts in order.
        val newStop = prepared.sortedStops.single { it.needsOrdering }
        // newPosition counts from 1 among the non-school stops, so 1 puts the new stop before
        // every other one, whichever end the school is at.
        model.moveStop(newStop.plannedStopId, 1)
        val moved = awaitState("moved") { it.mutation == null && it.sortedStops.none { stop -> stop.needsOrdering } }
        assertEquals(newStop.plannedStopId, moved.sortedStops.first { it.kind != PlannedStopKind.School }.plannedStopId)

        model.approve()
        val approved = awaitState("approved") { it.mutation == null && it.approveResult != null }
        assertEquals(PlannedRouteStatus.Approved, approved.details!!.status)
        assertTrue(approved.isApprovedReadOnly)
        // The stub publishes a plan only once all its routes are approved, so AutoPublished
        // expects this to be the last unapproved route of its plan.
        assertEquals(PlannedRouteApprovalOutcome.AutoPublished, approved.approvalOutcome)
        model.dispose()
    }

    @Test fun loadAndCorrectServicePoint() {
        val model = StudentServicePointsViewModel("s-101", sessionManager = SharedAppSettings.sessionManager)
        model.load()
        val loaded = await(what = "profile", read = { model.state.value }) { it.profile != null && !it.isLoading }
        assertTrue(loaded.canManage)
        val point = loaded.profile!!.currentPoints!!.single()
        model.correct(point, point.type, point.usage, 33.5210, 36.2810, "Corner of the bakery")
        val saved = await(what = "saved", read = { model.state.value }) {
            // The stub raises pointRevision by one on every point change, so a higher revision
            // shows the correction was saved.
            it.savedForFutureRuns && !it.isLoading && it.profile!!.pointRevision > loaded.profile.pointRevision
        }
        assertEquals(33.5210, saved.profile!!.currentPoints!!.single().latitude, 1e-9)
        // The point is on the approved afternoon route, which now needs approving again.
        assertTrue(saved.routeReapprovalWarning)
        model.dispose()
    }
}
