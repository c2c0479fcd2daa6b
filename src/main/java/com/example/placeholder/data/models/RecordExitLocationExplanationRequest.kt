/*
 * Serializable request body whose only field is a single reason string.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RecordExitLocationExplanationRequest(
    val reason: String
)
