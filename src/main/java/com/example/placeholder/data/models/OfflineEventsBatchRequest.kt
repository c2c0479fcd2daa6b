/*
 * Bundles offline manual student event requests into one kotlinx-serializable batch object.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class OfflineEventsBatchRequest(
    val events: List<OfflineManualStudentEventRequest>
)
