/*
 * Groups optional route filters, search text and sort settings with paging values for one
 * assigned-routes query.
 */
package com.example.placeholder.data.models

/**
 * When not given, paging is page 1 with 100 items per page.
 */
data class AssignedRoutesQuery(
    val status: PlannedRouteStatus? = null,
    val direction: PlannedRouteDirection? = null,
    val search: String? = null,
    val sortBy: String? = null,
    val sortDirection: RouteSortDirection? = null,
    val pageNumber: Int = 1,
    val pageSize: Int = 100,
)
