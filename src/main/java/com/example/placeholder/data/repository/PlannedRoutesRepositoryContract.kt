/*
 * Declares the repository operations on planned routes, each giving its outcome as a Result.
 * PlannedRoutesRepository implements it by calling PlannedRoutesApi.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.ApprovePlannedRouteResult
import com.example.placeholder.data.models.AssignedPlannedRouteDetails
import com.example.placeholder.data.models.AssignedPlannedRouteSummary
import com.example.placeholder.data.models.AssignedRoutesQuery
import com.example.placeholder.data.models.MovePlannedStopResult
import com.example.placeholder.data.models.PagedData
import com.example.placeholder.data.models.PreparePlannedRouteResult

interface PlannedRoutesRepositoryContract {
    suspend fun getAssignedRoutes(query: AssignedRoutesQuery): Result<PagedData<AssignedPlannedRouteSummary>>

    /**
     * The implementation fails when the returned route's plannedRouteId differs from the requested
     * one.
     */
    suspend fun getAssignedRoute(plannedRouteId: String): Result<AssignedPlannedRouteDetails>

    suspend fun prepare(plannedRouteId: String): Result<PreparePlannedRouteResult>

    /**
     * newPosition is 1-based. PlannedRoutesRepository fails values below 1 without calling the
     * API.
     */
    suspend fun moveStop(
        plannedRouteId: String,
        plannedStopId: String,
        newPosition: Int
    ): Result<MovePlannedStopResult>

    suspend fun approve(plannedRouteId: String): Result<ApprovePlannedRouteResult>
}
