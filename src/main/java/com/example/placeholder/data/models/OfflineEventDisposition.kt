/*
 * Serializable outcome set like the tap one, plus a Rejected value.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class OfflineEventDisposition {
    Accepted,
    AlreadyProcessed,
    Duplicate,
    Rejected
}
