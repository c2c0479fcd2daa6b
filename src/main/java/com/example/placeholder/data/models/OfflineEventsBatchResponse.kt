/*
 * Holds the batch results, and a missing results field decodes as an empty list.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class OfflineEventsBatchResponse(
    val results: List<OfflineEventsBatchResult> = emptyList()
)
