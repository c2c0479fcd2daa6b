/*
 * Holds one emergency's summary together with optional raw JSON snapshot and location data, and
 * who acknowledged or resolved it and when.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When decoding, only emergency is required; any missing key falls back to null, or to false for
 * wasFalseAlarm.
 */
@Serializable
data class EmergencyDetails(
    val emergency: EmergencySummary,
    val snapshot: JsonObject? = null,
    val latestLocation: JsonObject? = null,
    val acknowledgedAtUtc: String? = null,
    val acknowledgedByDisplayName: String? = null,
    val resolvedAtUtc: String? = null,
    val resolvedByDisplayName: String? = null,
    val resolutionNote: String? = null,
    val wasFalseAlarm: Boolean = false
)
