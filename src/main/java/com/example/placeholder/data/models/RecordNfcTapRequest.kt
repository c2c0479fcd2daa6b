/*
 * Serializable request body describing one NFC tap: a client event id, occurrence time, optional
 * card token and location.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so callers and decoded input may omit them.
 */
@Serializable
data class RecordNfcTapRequest(
    val clientEventId: String,
    val cardToken: String? = null,
    val occurredAtUtc: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Double? = null
)
