/*
 * Serializable request body giving the new position for one planned stop.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MovePlannedStopRequest(val newPosition: Int)
