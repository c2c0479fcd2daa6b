/*
 * Turns PlannedRoutesApi calls into Result values. Each method calls the API, reads the response's
 * data field and runs inside apiResult. A null payload, a failed check or require, or any other
 * Exception becomes Result.failure, while coroutine cancellation is rethrown.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.api.PlannedRoutesApi
import com.example.placeholder.data.models.ApprovePlannedRouteResult
import com.example.placeholder.data.models.AssignedPlannedRouteDetails
import com.example.placeholder.data.models.AssignedPlannedRouteSummary
import com.example.placeholder.data.models.AssignedRoutesQuery
import com.example.placeholder.data.models.MovePlannedStopResult
import com.example.placeholder.data.models.PagedData
import com.example.placeholder.data.models.PreparePlannedRouteResult
import java.util.concurrent.CancellationException

class PlannedRoutesRepository(
    private val api: PlannedRoutesApi
) : PlannedRoutesRepositoryContract {

    override suspend fun getAssignedRoutes(query: AssignedRoutesQuery): Result<PagedData<AssignedPlannedRouteSummary>> = apiResult {
        api.getAssignedRoutes(query).data ?: throw MissingResponseDataException()
    }

    override suspend fun getAssignedRoute(plannedRouteId: String): Result<AssignedPlannedRouteDetails> = apiResult {
        // If you request "r1" and receive a route whose plannedRouteId is "r2", check throws
        // IllegalStateException, which is returned as a failure. A null payload fails with
        // MissingResponseDataException instead.
        api.getAssignedRoute(plannedRouteId).data?.also { route ->
            check(route.plannedRouteId == plannedRouteId) { "Route response does not match the requested revision" }
        } ?: throw MissingResponseDataException()
    }

    override suspend fun prepare(plannedRouteId: String): Result<PreparePlannedRouteResult> = apiResult {
        api.prepare(plannedRouteId).data ?: throw MissingResponseDataException()
    }

    override suspend fun moveStop(plannedRouteId: String, plannedStopId: String, newPosition: Int): Result<MovePlannedStopResult> = apiResult {
        // This runs before the API call, so a position of 0 fails locally as a wrapped
        // IllegalArgumentException and no request is sent.
        require(newPosition >= 1) { "newPosition must be 1-based" }
        api.moveStop(plannedRouteId, plannedStopId, newPosition).data ?: throw MissingResponseDataException()
    }

    override suspend fun approve(plannedRouteId: String): Result<ApprovePlannedRouteResult> = apiResult {
        api.approve(plannedRouteId).data ?: throw MissingResponseDataException()
    }

    // Wraps failures in a Result but lets coroutine cancellation propagate.
    private suspend inline fun <T> apiResult(block: () -> T): Result<T> = try {
        // Because apiResult is inline, block may call suspend API methods even though its type is
        // not suspend.
        Result.success(block())
    } catch (cancelled: CancellationException) {
        // Without this rethrow, the broader Exception catch below would turn cancellation into an
        // ordinary failure.
        throw cancelled
    } catch (exception: Exception) {
        Result.failure(exception)
    }
}
