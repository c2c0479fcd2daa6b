@file:JvmName("ActiveRunTrackingSessionKt")

package com.example.placeholder.data.repository

import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Gives an ISO-8601 UTC string, for example 0 becomes "1970-01-01T00:00:00Z".
 */
@OptIn(ExperimentalTime::class)
internal fun locationMeasurementTimestamp(epochMilliseconds: Long): String =
    Instant.fromEpochMilliseconds(epochMilliseconds).toString()
