/*
 * Holds one immutable snapshot of active-run tracking: the last location fix, acknowledgement
 * times, pending count, status and error code, plus a derived epoch-millisecond fix time.
 */
package com.example.placeholder.data.repository

import kotlin.time.Instant

data class ActiveRunTrackingState(
    val transportRunId: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Double? = null,
    val lastFixAtUtc: String? = null,
    val lastAcknowledgedAtUtc: String? = null,
    val lastAcknowledgedFixAtUtc: String? = null,
    val pendingCount: Int = 0,
    val status: ActiveRunTrackingStatus = ActiveRunTrackingStatus.Inactive,
    val collectorStarted: Boolean = false,
    val restored: Boolean = false,
    val errorCode: String? = null,
) {
    val lastFixEpochMilliseconds: Long?
        get() = lastFixAtUtc?.let {
            // A timestamp that fails to parse yields null instead of throwing.
            runCatching { Instant.parse(it).toEpochMilliseconds() }.getOrNull()
        }
}
