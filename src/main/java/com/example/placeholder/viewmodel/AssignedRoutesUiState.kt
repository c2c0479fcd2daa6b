/*
 * Holds immutable screen state for a paged list of assigned planned routes, with separate loading
 * flags for the first load, refresh and paging, plus error and cached-data markers.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.AssignedPlannedRouteSummary

data class AssignedRoutesUiState(
    val routes: List<AssignedPlannedRouteSummary> = emptyList(),
    val approvedRoutes: List<AssignedPlannedRouteSummary> = emptyList(),
    val pageNumber: Int? = null,
    val pageSize: Int? = null,
    val totalCount: Int? = null,
    val totalPages: Int? = null,
    val isInitialLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasLoaded: Boolean = false,
    val error: PlannedRouteError? = null,
    val showingCachedData: Boolean = false,
    val lastUpdatedAtUtc: String? = null,
) {
    /**
     * Null page fields count as zero, so this is false until paging data arrives; pageNumber 2
     * with totalPages 3 gives true, while 3 of 3 gives false.
     */
    val hasMore: Boolean
        get() = (pageNumber ?: 0) < (totalPages ?: 0)
}
