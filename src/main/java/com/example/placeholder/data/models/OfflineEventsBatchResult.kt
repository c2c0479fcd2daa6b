/*
 * Serializable record pairing a client event ID with its disposition and optional error details or
 * student event result.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so decoding works when they are absent.
 */
@Serializable
data class OfflineEventsBatchResult(
    val clientEventId: String,
    val disposition: OfflineEventDisposition,
    val errorCode: String? = null,
    val error: String? = null,
    val studentEvent: OfflineStudentEventResult? = null,
)
