/*
 * Serializable result of approving a transportation plan's routes, holding route counts and
 * publication details.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Only publishedAtUtc and blockingCode have defaults (null), so decoded input may omit them.
 */
@Serializable
data class TransportationPlanApprovalPublicationResult(
    val transportationPlanId: String,
    val status: TransportationPlanStatus,
    val autoPublished: Boolean,
    val totalRouteCount: Int,
    val approvedRouteCount: Int,
    val remainingUnapprovedRouteCount: Int,
    val publishedAtUtc: String? = null,
    val generatedRunCount: Int,
    val blockingCode: String? = null
)
