/*
 * Collects the server API paths the app calls, as fixed string constants and as functions that
 * build per-resource paths from route, stop, student, service-point, run or event IDs. The paths
 * carry no host and no leading slash, because the HTTP client supplies the base host through its
 * default request.
 */
package com.example.placeholder.data.network

object Endpoints {
    /**
     * With a leading slash added, these three auth paths must match AUTH_PATHS in
     * HttpClientFactory, since only those paths skip the token refresh and the retry after a 401.
     */
    const val AUTH_LOGIN: String = "api/auth/login"
    const val AUTH_REFRESH: String = "api/auth/refresh"
    const val AUTH_LOGOUT: String = "api/auth/logout"
    const val MOBILE_APP_VERSION_CHECK: String = "api/mobile-app-versions/check"
    const val GET_ITEMS: String = "v1/example/items"

    const val ACTIVE_TRANSPORT_RUN: String = "api/transport-runs/active"
    const val TODAY_TRANSPORT_RUNS: String = "api/transport-runs/today"
    const val MY_ASSIGNED_PLANNED_ROUTES: String = "api/planned-routes/my-assigned"
    const val OFFLINE_EVENTS_BATCH: String = "api/offline-events/batch"
    /**
     * IDs are inserted as given, without URL encoding, so an ID containing "/" or "?" changes the
     * resulting path.
     */
    fun assignedPlannedRoute(plannedRouteId: String): String = "api/planned-routes/my-assigned/$plannedRouteId"
    fun preparePlannedRoute(plannedRouteId: String): String = "api/planned-routes/$plannedRouteId/prepare"
    fun plannedStopPosition(plannedRouteId: String, plannedStopId: String): String = "api/planned-routes/$plannedRouteId/stops/$plannedStopId/position"
    fun approvePlannedRoute(plannedRouteId: String): String = "api/planned-routes/$plannedRouteId/approve"
    fun studentServicePoints(studentId: String): String = "api/students/$studentId/transport/service-points"

    /**
     * Builds on studentServicePoints, so studentId "s1" and servicePointId "p9" give
     * "api/students/s1/transport/service-points/p9".
     */
    fun studentServicePoint(
        studentId: String,
        servicePointId: String,
    ): String = "${studentServicePoints(studentId)}/$servicePointId"

    fun startTransportRun(transportRunId: String): String = "api/transport-runs/$transportRunId/start"
    fun transportRunDelayNotices(transportRunId: String): String = "api/transport-runs/$transportRunId/delay-notices"
    fun transportRunDetails(transportRunId: String): String = "api/transport-runs/$transportRunId"
    fun assignedTransportRunDetails(transportRunId: String): String = "api/transport-runs/$transportRunId/assigned-details"
    fun manualStudentEvent(transportRunId: String): String = "api/transport-runs/$transportRunId/student-events/manual"
    fun nfcTap(transportRunId: String): String = "api/transport-runs/$transportRunId/nfc-taps"

    /**
     * The two literals join into one path, so run "r1" and event "e2" give
     * "api/transport-runs/r1/student-events/e2/exit-location-explanation".
     */
    fun exitLocationExplanation(
        transportRunId: String,
        studentEventId: String,
    ): String =
        "api/transport-runs/$transportRunId/student-events/" +
            "$studentEventId/exit-location-explanation"

    fun manualStudentCandidates(transportRunId: String): String = "api/transport-runs/$transportRunId/manual-student-candidates"
    fun transportRunLocation(transportRunId: String): String = "api/transport-runs/$transportRunId/locations"
    fun completeTransportRun(transportRunId: String): String = "api/transport-runs/$transportRunId/complete"

    fun transportRunCompletionRequirements(transportRunId: String): String = "api/transport-runs/$transportRunId/completion-requirements"
}
