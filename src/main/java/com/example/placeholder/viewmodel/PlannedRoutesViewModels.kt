/*
 * Helpers that turn failures into PlannedRouteError values, pick today's run for a planned route
 * by status priority, and copy route details with student absence indicators laid over them. None
 * of them keeps state between calls. Each depends only on its arguments.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.AssignedPlannedRouteDetails
import com.example.placeholder.data.models.AssignedPlannedStop
import com.example.placeholder.data.models.AssignedStopStudent
import com.example.placeholder.data.models.StudentTransportAbsenceIndicator
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.SessionExpiredException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException

/**
 * Permission key kept as a constant; nothing in this file reads it.
 */
internal const val PREPARE_TRANSPORT_ROUTES_PERMISSION = "transport.routes.prepare"

/**
 * For API errors the kind comes from the status code, and the title, detail, message, code, trace
 * id and validation errors are copied through. Session expiry, timeouts and I/O errors carry only
 * a kind, and any other throwable becomes Unknown with its message kept as serverMessage.
 */
internal fun Throwable.toPlannedRouteError(): PlannedRouteError =
    when (this) {
        is ApiException -> PlannedRouteError(
            kind = when (statusCode) {
                // Example: 409 gives Conflict, 502 falls in 500..599 and gives Server, while 401
                // or 429 fall through to Unknown.
                409 -> PlannedRouteErrorKind.Conflict
                400 -> PlannedRouteErrorKind.BadRequest
                403 -> PlannedRouteErrorKind.Forbidden
                404 -> PlannedRouteErrorKind.NotFound
                in 500..599 -> PlannedRouteErrorKind.Server
                else -> PlannedRouteErrorKind.Unknown
            },
            title = title,
            status = statusCode,
            detail = detail,
            serverMessage = message,
            code = errorCode,
            traceId = traceId,
            validationErrors = validationErrors
        )
        is SessionExpiredException -> PlannedRouteError(PlannedRouteErrorKind.SessionExpired)
        is HttpRequestTimeoutException,
        is IOException -> PlannedRouteError(PlannedRouteErrorKind.Network)
        else -> PlannedRouteError(
            kind = PlannedRouteErrorKind.Unknown,
            serverMessage = message
        )
    }

/**
 * Drops runs for other routes and cancelled runs, then keeps the one with the lowest status rank,
 * or returns null when none remain. On equal ranks minByOrNull keeps the earliest in list order.
 */
internal fun selectTodayRunForPlannedRoute(
    runs: List<TransportRunSummary>,
    plannedRouteId: String
): TransportRunSummary? =
    runs
        .filter { it.routeId == plannedRouteId && it.status != TransportRunStatus.Cancelled }
        // Prefer an active run, then a scheduled one, then a completed one.
        .minByOrNull {
            // Example: runs [Completed, Scheduled] give Scheduled, since rank 1 beats 2. After the
            // filter the Cancelled branch never matches, but the when expression still has to
            // cover it.
            when (it.status) {
                TransportRunStatus.Active -> 0
                TransportRunStatus.Scheduled -> 1
                TransportRunStatus.Completed -> 2
                TransportRunStatus.Cancelled -> 3
            }
        }

/**
 * Every student's transportAbsence is replaced. A student missing from the map gets null, which
 * clears any earlier value. Null stop or student lists stay null.
 */
internal fun overlayTransportAbsences(
    details: AssignedPlannedRouteDetails,
    absencesByStudentId: Map<String, StudentTransportAbsenceIndicator?>
): AssignedPlannedRouteDetails {
    // Route, stop and student levels are all copied, so the passed-in details object is left as it
    // was. Each student's indicator is looked up by studentId.
    return details.copy(
        stops = details.stops?.map { stop ->
            stop.copy(
                students = stop.students?.map { student ->
                    student.copy(transportAbsence = absencesByStudentId[student.studentId])
                }
            )
        }
    )
}
