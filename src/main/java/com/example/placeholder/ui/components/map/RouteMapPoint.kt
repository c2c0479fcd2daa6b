package com.example.placeholder.ui.components.map

import com.example.placeholder.data.models.PlannedStopKind

data class RouteMapPoint(
    val id: String,
    val sequence: Int,
    val kind: PlannedStopKind,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val studentNames: List<String>,
    val state: RouteMapPointState = RouteMapPointState.Ready,
    val newStudentCount: Int = 0
) {
    /**
     * This counts entries in studentNames, duplicates included. newStudentCount is stored
     * separately and is never checked against it.
     */
    val studentCount: Int
        get() = studentNames.size

    /** True when this point serves more than one student. */
    val hasMultipleStudents: Boolean
        get() = studentCount > 1

    /** True for a shared stop, or a student service point serving several students. */
    val isSharedStop: Boolean
        get() = kind == PlannedStopKind.SharedStop ||
            (kind == PlannedStopKind.StudentServicePoint && hasMultipleStudents)
}
