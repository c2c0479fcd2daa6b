/*
 * Runs the real data-layer repositories end to end against the stub backend, one scenario per test
 * under Robolectric. Each test instance resets the stub and builds a fresh session, clients and
 * repositories in its field initializers, so no sign-in or cache carries over between tests. Most
 * tests first sign in Omar, often also starting run-north-pm, then call repository methods and
 * check returned values, ApiException status codes and error codes. Tests block on coroutines, so
 * waits such as the token-expiry delay pass in real time.
 */
package com.example.placeholder.data

import com.example.placeholder.TestBackend
import com.example.placeholder.data.api.OfflineEventsApi
import com.example.placeholder.data.api.PlannedRoutesApi
import com.example.placeholder.data.api.StudentServicePointsApi
import com.example.placeholder.data.api.TransportRunsApi
import com.example.placeholder.data.auth.AuthApi
import com.example.placeholder.data.auth.AuthRepository
import com.example.placeholder.data.auth.AuthResult
import com.example.placeholder.data.auth.JwtClaims
import com.example.placeholder.data.auth.LoginRequest
import com.example.placeholder.data.auth.RefreshRequest
import com.example.placeholder.data.auth.SupervisorRoleRequiredException
import com.example.placeholder.data.models.AssignedRoutesQuery
import com.example.placeholder.data.models.ManualStudentEvent
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.ManualStudentEventType
import com.example.placeholder.data.models.ManualStudentEventType.Boarded
import com.example.placeholder.data.models.ManualStudentEventType.Exited
import com.example.placeholder.data.models.PlannedRouteStatus
import com.example.placeholder.data.models.RaiseEmergencyRequest
import com.example.placeholder.data.models.RegisterConfirmedStudentPointRequest
import com.example.placeholder.data.models.ReplaceStudentServicePointRequest
import com.example.placeholder.data.models.RunLocationPing
import com.example.placeholder.data.models.ServicePointType
import com.example.placeholder.data.models.ServicePointUsage
import com.example.placeholder.data.models.StudentRunEventDisposition
import com.example.placeholder.data.models.StudentTransportAbsenceScope
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.HttpClientFactory
import com.example.placeholder.data.network.InMemorySecureSessionStore
import com.example.placeholder.data.network.SessionEndReason
import com.example.placeholder.data.network.SessionManager
import com.example.placeholder.data.network.currentScope
import com.example.placeholder.data.network.permanentRefreshReason
import com.example.placeholder.data.realtime.RunAbsenceRealtimeClient
import com.example.placeholder.data.realtime.StudentTransportAbsenceRealtimeUpdate
import com.example.placeholder.data.repository.ActiveRunCache
import com.example.placeholder.data.repository.EmergenciesRepository
import com.example.placeholder.data.repository.ManualEventOutboxSyncer
import com.example.placeholder.data.repository.ManualEventsOutbox
import com.example.placeholder.data.repository.OfflineEventsRepository
import com.example.placeholder.data.repository.PlannedRoutesRepository
import com.example.placeholder.data.repository.StudentServicePointsRepository
import com.example.placeholder.data.repository.TransportRunsRepository
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The data layer, built as SharedAppSettings builds it (real OkHttp engine), against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * Declared first, so the stub reset and environment setup run before the session and clients
     * below are created.
     */
    private val stub = TestBackend.reset()
    /**
     * A new in-memory session store per test instance, so each test starts signed out.
     */
    private val session = SessionManager(InMemorySecureSessionStore())
    /**
     * public carries no token and serves login and refresh, while authenticated backs every
     * repository that needs a signed-in user.
     */
    private val clients = HttpClientFactory.createClients(session)
    private val auth = AuthRepository(AuthApi(clients.public), session)
    /**
     * Shares session with auth, so it uses the token stored at sign-in and benefits from its
     * refresh.
     */
    private val runs = TransportRunsRepository(TransportRunsApi(clients.authenticated), ActiveRunCache(), session)
    private val routes = PlannedRoutesRepository(PlannedRoutesApi(clients.authenticated))
    private val points = StudentServicePointsRepository(StudentServicePointsApi(clients.authenticated))
    private val emergencies = EmergenciesRepository(clients.authenticated)
    /**
     * The stub's own date, so today's-runs queries match the data it seeded.
     */
    private val today = stub.state.today

    /**
     * The default credentials are Omar's, whose sign-in these tests expect to finish directly in
     * t-north.
     */
    private suspend fun signIn(phone: String = "944000002", password: String = "Omar#2025") =
        auth.login(LoginRequest("+963", phone, password))

    /** Omar (one school) signs in and starts the run inside its start window. */
    private suspend fun startPm() = signIn().let { runs.start(PM).getOrThrow() }

    /**
     * A success gives a null exception and any other exception type fails the cast, so either one
     * throws and fails the test.
     */
    private fun failure(result: Result<*>) = result.exceptionOrNull() as ApiException

    /**
     * Each call mints a new clientEventId, so two calls never count as the same event, while
     * sending the same object twice does.
     */
    private fun event(student: String, type: ManualStudentEventType, lat: Double? = null, lon: Double? = null) =
        ManualStudentEvent(UUID.randomUUID().toString(), PM, student, type, Instant.now().toString(), lat, lon, accuracyMeters = 10.0)

    // ---- sign-in, school session, refresh, logout -----------------------------------------------

    @Test fun authSignInWithOneOrTwoSchools() = runBlocking {
        assertEquals(AuthResult.Authenticated, signIn())
        assertEquals("t-north", session.currentSession()!!.tenantId)
        assertEquals("Omar Shami", JwtClaims.displayName(session.currentToken()!!))
        // Huda belongs to two schools, so login stops at tenant selection until selectTenant names
        // one.
        val choice = signIn("944000001", "Huda#2025") as AuthResult.TenantSelectionRequired
        assertEquals(listOf("t-north", "t-south"), choice.tenants.map { it.tenantId })
        assertEquals(AuthResult.Authenticated, auth.selectTenant("t-south"))
        // After choosing t-south, today's runs hold only that school's run.
        assertEquals(listOf("run-south-am"), runs.getToday(today).getOrThrow().map { it.id })
    }

    @Test fun authRefusesWrongPasswordAndNonSupervisor() = runBlocking {
        // A wrong password is thrown as an ApiException with status 401, hence the runCatching
        // around the suspend call.
        assertEquals(401, failure(runCatching { signIn(password = "wrong") }).statusCode)
        // Rana's credentials are valid, but login rejects her with its own exception type because
        // she is not a supervisor.
        assertTrue(runCatching { signIn("944000003", "Rana#2025") }.exceptionOrNull() is SupervisorRoleRequiredException)
        // Neither refused login may leave a session behind.
        assertNull(session.currentSession())
    }

    @Test fun authRefreshesAnExpiredAccessToken() = runBlocking {
        // The one-second lifetime applies only to the sign-in that follows. It is set back to 900
        // so a refreshed token does not expire too.
        stub.accessTokenLifetimeSeconds = 1
        signIn()
        stub.accessTokenLifetimeSeconds = 900
        val expired = session.currentToken()
        // 1.5 s outlasts the 1 s token, so the next authenticated call has to refresh before it
        // succeeds.
        delay(1_500)
        assertEquals(3, runs.getTodayPage(today, 1, 10).getOrThrow().totalCount)
        // A different token shows a refresh took place.
        assertNotEquals(expired, session.currentToken())
    }

    @Test fun authLogoutRevokesTheSession() = runBlocking {
        signIn()
        val old = session.currentSession()!!
        auth.logout()
        assertNull(session.currentSession())
        // Replays the pre-logout refresh token straight against the public API, checking the
        // server revoked it and not only that the client dropped it.
        val refused = failure(runCatching { AuthApi(clients.public).refresh(RefreshRequest(old.refreshToken)) })
        assertEquals(SessionEndReason.REFRESH_TOKEN_REVOKED, refused.permanentRefreshReason())
        // The server also refuses the old access token.
        assertEquals(401, failure(runCatching { clients.public.get("api/transport-runs/active") { bearerAuth(old.accessToken) } }).statusCode)
    }

    // ---- today's runs ---------------------------------------------------------------------------

    @Test fun todayPageAndStartWindow() = runBlocking {
        signIn()
        // A page size of 2 over three runs gives totalPages 2, with two items on the first page.
        val page = runs.getTodayPage(today, 1, 2).getOrThrow()
        assertEquals(listOf(3, 2, 2), listOf(page.totalCount, page.totalPages, page.items!!.size))
        // run-north-b needs a start exception reason, so starting it without one fails with this
        // code, while PM starts directly.
        assertTrue(runs.getToday(today).getOrThrow().single { it.id == "run-north-b" }.startExceptionReasonRequired)
        assertEquals("TransportRun.StartExceptionReasonRequired", failure(runs.start("run-north-b")).errorCode)
        assertEquals(TransportRunStatus.Active, runs.start(PM).getOrThrow().status)
        assertEquals(PM, runs.getActive().getOrThrow()!!.transportRunId)
        // With PM active, even a start of another run with a reason is refused.
        assertEquals("TransportRun.SupervisorAlreadyHasActiveRun", failure(runs.start("run-north-b", "Road closed")).errorCode)
    }

    @Test fun manualEventsBoardThenExitOnce() = runBlocking {
        startPm()
        val boarded = event("s-101", Boarded)
        val first = runs.recordManualEvent(boarded).getOrThrow()
        // Sends the same event twice with the same clientEventId. The second reply carries the
        // first eventId, marked AlreadyProcessed.
        val again = runs.recordManualEvent(boarded).getOrThrow()
        assertEquals(StudentRunEventDisposition.AlreadyProcessed to first.eventId, again.disposition to again.eventId)
        // s-102 has not boarded, so an exit is a 409 conflict.
        assertEquals(409, failure(runs.recordManualEvent(event("s-102", Exited))).statusCode)
        // s-101 leaves at the school, far from the home stop
        val exited = runs.recordManualEvent(event("s-101", Exited, 33.5138, 36.2765)).getOrThrow()
        assertTrue(exited.exitLocationAssessment!!.isOutsidePlannedStop)
        runs.recordExitLocationExplanation(PM, exited.eventId, "Guardian picked her up at school").getOrThrow()
        // Only the first explanation per event is accepted.
        assertEquals("ExitExplanation.AlreadyRecorded", failure(runs.recordExitLocationExplanation(PM, exited.eventId, "again")).errorCode)
        // s-105 cannot board without an exception reason, and event() never sets one.
        assertEquals("StudentEvent.ExceptionReasonRequired", failure(runs.recordManualEvent(event("s-105", Boarded))).errorCode)
    }

    @Test fun offlineOutboxSyncsBoardedBeforeExited() = runBlocking {
        startPm()
        // A fresh outbox and syncer over the offline-events API, separate from the runs
        // repository's own event path.
        val outbox = ManualEventsOutbox()
        val syncer = ManualEventOutboxSyncer(outbox, OfflineEventsRepository(OfflineEventsApi(clients.authenticated)))
        val at = Instant.now()
        fun record(type: ManualStudentEventType, time: Instant) = ManualStudentEventOutboxRecord(
            UUID.randomUUID().toString(), "u-omar", "t-north", PM, "s-103", eventType = type, occurredAtUtc = time.toString(),
            latitude = 33.526, longitude = 36.29, createdAtUtc = time.toString(),
        )
        // Exited is queued before Boarded but stamped 60 s later, so both being accepted depends
        // on the syncer sending Boarded first.
        outbox.enqueue(record(Exited, at.plusSeconds(60)))
        outbox.enqueue(record(Boarded, at))
        assertEquals(2, syncer.sync("u-omar", "t-north", {}).acceptedCount)
        // Accepted records leave the outbox.
        assertTrue(outbox.all().isEmpty())
        // s-103 ends DroppedOff after boarding and then exiting.
        assertEquals("DroppedOff", runs.getActive().getOrThrow()!!.students!!.single { it.studentId == "s-103" }.state.name)
    }

    @Test fun locationPingIsRecordedOnce() = runBlocking {
        startPm()
        // The same ping with the same id is sent twice, and only the first counts as new.
        val ping = RunLocationPing(UUID.randomUUID().toString(), PM, Instant.now().toString(), 33.52, 36.28, 8.0)
        assertFalse(runs.recordLocation(ping).getOrThrow().alreadyProcessed)
        assertTrue(runs.recordLocation(ping).getOrThrow().alreadyProcessed)
    }

    @Test fun completeChecksTheVehicleQrCode() = runBlocking {
        startPm()
        runs.recordManualEvent(event("s-102", Boarded)).getOrThrow()
        // With s-102 on board, the completion requirements include a vehicle QR scan.
        assertTrue(runs.getCompletionRequirements(PM).getOrThrow().requireVehicleQrScan)
        // The first attempt passes false and no reason and gets a 400 even with the right code.
        assertEquals(400, failure(runs.complete(PM, false, null, "QR-BUS-12")).statusCode)
        // With a reason given, a different QR code is refused with VehicleQrCodeInvalid.
        assertEquals("TransportRun.VehicleQrCodeInvalid", failure(runs.complete(PM, true, "Bus broke down", "QR-BUS-7")).errorCode)
        val done = runs.complete(PM, true, "Bus broke down", "QR-BUS-12").getOrThrow()
        assertEquals(TransportRunStatus.Completed to 1, done.status to done.studentsRemainingCount)
        // A completed run is no longer returned as active.
        assertNull(runs.getActive().getOrThrow())
    }

    @Test fun emergencyRaiseAndOpen() = runBlocking {
        startPm()
        val scope = session.currentScope()!!
        // No emergency is open before one is raised.
        assertNull(emergencies.open(scope, PM).getOrThrow())
        val request = RaiseEmergencyRequest(UUID.randomUUID().toString(), Instant.now().toString())
        val raised = emergencies.raise(scope, PM, request).getOrThrow()
        // Raising again with the same request is reported as already processed.
        assertTrue(emergencies.raise(scope, PM, request).getOrThrow().alreadyProcessed)
        assertEquals(raised.incident.emergency.id, emergencies.open(scope, PM).getOrThrow()!!.emergency.id)
        assertEquals("New", emergencies.details(scope, raised.incident.emergency.id).getOrThrow().emergency.status)
    }

    @Test fun absenceUpdateReachesTheRealtimeSubscriber() = runBlocking {
        signIn()
        val update = CompletableDeferred<StudentTransportAbsenceRealtimeUpdate>()
        // A separate IO scope holds the subscription outside runBlocking. It is cancelled in
        // finally so the connection does not outlive the test.
        val scope = CoroutineScope(Dispatchers.IO)
        RunAbsenceRealtimeClient(clients.authenticated, session).subscribe(scope, PM) { update.complete(it) }
        try {
            // Polls every 50 ms, for up to 10 s, until the stub sees the subscriber, so the
            // absence is not set before anyone listens.
            withTimeout(10_000) { while (stub.hub.subscriberCount(PM) == 0) delay(50) }
            stub.setAbsence("s-101", "FromSchool", reason = "Sick")
            val received = withTimeout(10_000) { update.await() }
            assertEquals("s-101" to StudentTransportAbsenceScope.FromSchool, received.studentId to received.scope)
            // The run's details now count one excused student as well.
            assertEquals(1, runs.getAssignedDetails(PM).getOrThrow().run.excusedStudentCount)
        } finally {
            scope.cancel()
        }
    }

    // ---- planned routes and service points ------------------------------------------------------

    @Test fun assignedRoutesPreparedMovedAndApproved() = runBlocking {
        signIn()
        // A page size of 2 returns the afternoon route before the morning one.
        val page = routes.getAssignedRoutes(AssignedRoutesQuery(pageSize = 2)).getOrThrow()
        assertEquals(listOf("North afternoon", "North morning"), page.items!!.map { it.routeName })
        val draft = routes.getAssignedRoutes(AssignedRoutesQuery(status = PlannedRouteStatus.Draft)).getOrThrow().items!!.single()
        // The draft's stale stops block approval until prepare rebuilds them, here into four
        // stops.
        assertEquals("PlannedRoute.StopsStale", failure(routes.approve(draft.plannedRouteId)).errorCode)
        assertEquals(4, routes.prepare(draft.plannedRouteId).getOrThrow().stopCount)
        val moved = routes.getAssignedRoute(draft.plannedRouteId).getOrThrow().stops!!.single { it.needsOrdering }
        // Moving the stop that needs ordering to position 1 puts it first in the returned list.
        assertEquals(listOf(moved.plannedStopId), routes.moveStop(draft.plannedRouteId, moved.plannedStopId, 1).getOrThrow().stops!!.take(1).map { it.plannedStopId })
        val approved = routes.approve(draft.plannedRouteId).getOrThrow()
        assertEquals(PlannedRouteStatus.Approved, approved.status)
        // Approval publishes the plan automatically.
        assertTrue(approved.planPublication.autoPublished)
    }

    @Test fun servicePointRegisteredAndReplaced() = runBlocking {
        signIn()
        val pickup = RegisterConfirmedStudentPointRequest(ServicePointType.Home, ServicePointUsage.Pickup, 33.511, 36.271)
        // Registering a pickup point for s-105 leaves that student with two current points.
        points.register("s-105", pickup).getOrThrow()
        assertEquals(2, points.get("s-105").getOrThrow().currentPoints!!.size)
        // The leading 1 acts as the expected revision, so sending the same request after the
        // replace gets RevisionConflict.
        val move = ReplaceStudentServicePointRequest(1, ServicePointType.Home, ServicePointUsage.Both, 33.521, 36.281)
        val replaced = points.replace("s-101", "sp-101", move).getOrThrow()
        // The move affects two routes and reopens one that was already approved.
        assertEquals(listOf(2, 1), listOf(replaced.affectedRouteCount, replaced.reopenedApprovedRouteCount))
        assertEquals("StudentServicePoint.RevisionConflict", failure(points.replace("s-101", replaced.servicePoint.servicePointId, move)).errorCode)
    }

    private companion object {
        /**
         * The north school's afternoon run, which most tests start, record events on or subscribe
         * to.
         */
        const val PM = "run-north-pm"
    }
}
