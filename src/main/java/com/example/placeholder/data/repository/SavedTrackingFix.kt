/*
 * Serializable record of one location fix for a transport run, with its timestamps stored as
 * strings.
 */
package com.example.placeholder.data.repository

import kotlinx.serialization.Serializable

/**
 * Both acknowledgement fields default to null, so input that lacks them still decodes.
 */
@Serializable
internal data class SavedTrackingFix(
    val transportRunId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
    val occurredAtUtc: String,
    val acknowledgedAtUtc: String? = null,
    val acknowledgedFixAtUtc: String? = null
)
