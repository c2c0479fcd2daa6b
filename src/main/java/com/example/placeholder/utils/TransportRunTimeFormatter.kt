package com.example.placeholder.utils

import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Formats an ISO instant as `HH:mm` in the school time zone; returns [value] unchanged if parsing fails. */
internal fun transportRunTimeText(value: String): String = runCatching {
    // Always uses the fixed school zone, never the device's; input without an offset fails to
    // parse and comes back unchanged.
    val local = Instant.parse(value).toLocalDateTime(TimeZone.of(SUPERVISOR_SCHOOL_TIME_ZONE))
    "${local.hour.toString().padStart(2, '0')}:${local.minute.toString().padStart(2, '0')}"
}.getOrDefault(value)

private const val SUPERVISOR_SCHOOL_TIME_ZONE = "Asia/Damascus"
