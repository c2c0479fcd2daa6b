/*
 * Five results that approving a planned route can report.
 */
package com.example.placeholder.viewmodel

enum class PlannedRouteApprovalOutcome {
    AwaitingOtherRoutes,
    AutoPublished,
    AlreadyPublished,
    AmendmentApproved,
    Approved
}
