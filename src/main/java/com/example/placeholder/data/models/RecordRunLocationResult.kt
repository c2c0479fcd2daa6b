/*
 * Serializable result holding client event and location ping ids, an already-processed flag, and
 * UTC occurrence time.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordRunLocationResult(
    val clientEventId: String,
    val locationPingId: String,
    val alreadyProcessed: Boolean,
    val occurredAtUtc: String,
)
