/*
 * Holds the screen state for one assigned planned route and derives from it which route actions
 * are allowed and how an approval ended. The prepare, reorder and approve flags each need the
 * device online, no mutation in progress and a Draft route, and then differ only by stop count and
 * staleness. The approval outcome is computed only once an approve result is present.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ApprovePlannedRouteResult
import com.example.placeholder.data.models.AssignedPlannedRouteDetails
import com.example.placeholder.data.models.AssignedPlannedStop
import com.example.placeholder.data.models.PlannedRouteStatus
import com.example.placeholder.data.models.PreparePlannedRouteResult
import com.example.placeholder.data.models.TransportationPlanStatus

data class AssignedRouteDetailsUiState(
    val details: AssignedPlannedRouteDetails? = null,
    val isInitialLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val mutation: PlannedRouteMutation? = null,
    val hasLoaded: Boolean = false,
    val isOnline: Boolean = true,
    val error: PlannedRouteError? = null,
    val prepareResult: PreparePlannedRouteResult? = null,
    val approveResult: ApprovePlannedRouteResult? = null,
    val changedStopIds: Set<String> = emptySet(),
    val mapLastUpdatedAtUtc: String? = null,
    val showingCachedMap: Boolean = false,
) {
    /**
     * Stops are re-sorted by sequence on every read, and null details give an empty list.
     */
    val sortedStops: List<AssignedPlannedStop>
        get() = details?.stops.orEmpty().sortedBy { it.sequence }

    val requiresLegacyAction: Boolean
        get() = details?.status == PlannedRouteStatus.Draft

    val isApprovedReadOnly: Boolean
        get() = details?.status == PlannedRouteStatus.Approved

    /**
     * Preparing is offered when there are no stops yet or the stops are marked stale, so three
     * stale stops still allow it.
     */
    val canPrepare: Boolean
        get() = isOnline &&
            mutation == null &&
            requiresLegacyAction &&
            (sortedStops.isEmpty() || details?.stopsAreStale == true)

    val canReorder: Boolean
        get() = isOnline &&
            mutation == null &&
            requiresLegacyAction &&
            sortedStops.isNotEmpty()

    /**
     * Approval needs stops that are not stale, and a null staleness flag counts as not stale.
     */
    val canApprove: Boolean
        get() = isOnline &&
            mutation == null &&
            requiresLegacyAction &&
            sortedStops.isNotEmpty() &&
            details?.stopsAreStale != true

    /**
     * Stays null until an approve result exists.
     */
    val approvalOutcome: PlannedRouteApprovalOutcome?
        get() = approveResult?.let { result ->
            when {
                // The branches are checked in order, so an amendment id wins even when other
                // routes remain unapproved. Without one, a remaining count of 2 gives
                // AwaitingOtherRoutes before the auto-publish flag is looked at.
                details?.transportationPlanAmendmentId != null -> PlannedRouteApprovalOutcome.AmendmentApproved
                result.planPublication.remainingUnapprovedRouteCount > 0 ->
                    PlannedRouteApprovalOutcome.AwaitingOtherRoutes
                result.planPublication.autoPublished -> PlannedRouteApprovalOutcome.AutoPublished
                result.planPublication.status == TransportationPlanStatus.Published ->
                    PlannedRouteApprovalOutcome.AlreadyPublished
                else -> PlannedRouteApprovalOutcome.Approved
            }
        }
}
