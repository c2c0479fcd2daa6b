/*
 * Wraps the planned-route HTTP endpoints for the assigned user on top of a shared Ktor HttpClient,
 * and holds no state of its own. Each suspend method builds a single request from Endpoints paths
 * and decodes the response body into a DataEnvelope of the matching model type. Listing returns a
 * paged summary, and the other calls act on one route by its id.
 */
package com.example.placeholder.data.api

import com.example.placeholder.data.auth.DataEnvelope
import com.example.placeholder.data.models.ApprovePlannedRouteResult
import com.example.placeholder.data.models.AssignedPlannedRouteDetails
import com.example.placeholder.data.models.AssignedPlannedRouteSummary
import com.example.placeholder.data.models.AssignedRoutesQuery
import com.example.placeholder.data.models.MovePlannedStopRequest
import com.example.placeholder.data.models.MovePlannedStopResult
import com.example.placeholder.data.models.PagedData
import com.example.placeholder.data.models.PreparePlannedRouteResult
import com.example.placeholder.data.network.Endpoints
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType

class PlannedRoutesApi(
    private val client: HttpClient,
) {
    suspend fun getAssignedRoutes(query: AssignedRoutesQuery): DataEnvelope<PagedData<AssignedPlannedRouteSummary>> =
        client.get {
            url(Endpoints.MY_ASSIGNED_PLANNED_ROUTES)
            // This block adds query parameters to the URL set just above. A null filter, or a
            // blank search or sort text, adds no parameter, while page number and size are always
            // sent. Enum values are sent by their name, and parameter names go out with the casing
            // written here.
            url {
                query.status?.let { parameters.append("status", it.name) }
                query.direction?.let { parameters.append("direction", it.name) }
                query.search?.takeIf { it.isNotBlank() }?.let { parameters.append("Search", it) }
                query.sortBy?.takeIf { it.isNotBlank() }?.let { parameters.append("SortBy", it) }
                query.sortDirection?.let { parameters.append("SortDirection", it.name) }
                parameters.append("PageNumber", query.pageNumber.toString())
                parameters.append("PageSize", query.pageSize.toString())
            }
        }.body()

    suspend fun getAssignedRoute(plannedRouteId: String): DataEnvelope<AssignedPlannedRouteDetails> =
        client.get {
            url(Endpoints.assignedPlannedRoute(plannedRouteId))
        }.body()

    suspend fun prepare(plannedRouteId: String): DataEnvelope<PreparePlannedRouteResult> =
        client.post {
            url(Endpoints.preparePlannedRoute(plannedRouteId))
        }.body()

    suspend fun moveStop(
        plannedRouteId: String,
        plannedStopId: String,
        newPosition: Int,
    ): DataEnvelope<MovePlannedStopResult> =
        client.patch {
            url(Endpoints.plannedStopPosition(plannedRouteId, plannedStopId))
            // Declares the body as JSON so the client's serialization encodes
            // MovePlannedStopRequest, which carries only the new position.
            contentType(ContentType.Application.Json)
            setBody(MovePlannedStopRequest(newPosition))
        }.body()

    suspend fun approve(plannedRouteId: String): DataEnvelope<ApprovePlannedRouteResult> =
        client.post {
            url(Endpoints.approvePlannedRoute(plannedRouteId))
        }.body()
}
