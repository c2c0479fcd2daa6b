/*
 * Serializable record pairing a student event with an optional reason and a recording time string.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ExitLocationExplanation(
    val studentEventId: String,
    val reason: String? = null,
    val recordedAtUtc: String
)
