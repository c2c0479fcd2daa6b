/*
 * Extension helpers that decide whether road geometry can be drawn and whether a stop serves
 * several students.
 */
package com.example.placeholder.data.models

/**
 * Status matching ignores case, so "pending" or "UNAVAILABLE" also count.
 */
fun RoadGeometry.isPendingOrUnavailable(): Boolean =
    status.equals("Pending", ignoreCase = true) || status.equals("Unavailable", ignoreCase = true)

/**
 * Drawable only when the status is ready, the encoding is Google-encoded, and at least one segment
 * is non-blank.
 */
fun RoadGeometry.isRenderableRoadPolyline(): Boolean =
    !isPendingOrUnavailable() &&
        encoding.equals("GoogleEncodedPolyline", ignoreCase = true) &&
        polylineSegments.orEmpty().any { it.isNotBlank() }

/**
 * A student service point counts as shared only when it has two or more students.
 */
fun AssignedPlannedStop.isSharedMeetingPoint(): Boolean =
    kind == PlannedStopKind.SharedStop || (kind == PlannedStopKind.StudentServicePoint && students.orEmpty().size > 1)

/** The server's geometry when drawable, else a drawable cached one (read for the same stop revision). */
fun resolvedRoadGeometry(current: RoadGeometry?, cached: RoadGeometry?): RoadGeometry? =
    current?.takeIf { it.isRenderableRoadPolyline() } ?: cached?.takeIf { it.isRenderableRoadPolyline() } ?: current
