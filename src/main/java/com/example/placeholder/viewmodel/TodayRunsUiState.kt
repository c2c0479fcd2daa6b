/*
 * Holds one immutable snapshot of the today's-runs screen: a paged list of run summaries, the
 * active run, loading and connectivity flags, errors, and details for an assigned run. Changes are
 * made by building a new copy, and two derived properties are computed from the stored fields.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.AssignedTransportRunDetails
import com.example.placeholder.data.models.TransportRunSummary

data class TodayRunsUiState(
    val runs: List<TransportRunSummary> = emptyList(),
    val activeRun: ActiveTransportRunDetails? = null,
    val awaitingActiveRunDetails: Boolean = false,
    val isInitialLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val pageNumber: Int = 0,
    val pageSize: Int = 10,
    val totalCount: Int = 0,
    val totalPages: Int = 0,
    val startingRunId: String? = null,
    val isOnline: Boolean = true,
    val hasLoaded: Boolean = false,
    val error: TransportRunError? = null,
    val lastUpdatedAtUtc: String? = null,
    val isShowingCachedData: Boolean = false,
    val startReasonRequestedRunId: String? = null,
    val activeRunNavigationEvent: Long? = null,
    val assignedDetails: AssignedTransportRunDetails? = null,
    val loadingAssignedRunId: String? = null,
    val assignedDetailsError: TransportRunError? = null
) {
    /**
     * True as soon as awaitingActiveRunDetails is set, even before activeRun itself has arrived.
     */
    val hasActiveRun: Boolean
        get() = activeRun != null || awaitingActiveRunDetails

    /**
     * For example, page 2 of 3 gives true. The defaults give 0 < 0, which is false, so nothing
     * more is offered before the first load.
     */
    val hasMore: Boolean
        get() = pageNumber < totalPages
}
