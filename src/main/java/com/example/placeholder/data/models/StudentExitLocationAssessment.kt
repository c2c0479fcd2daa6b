/*
 * Serializable outcome of checking where a student left the run against a planned target, with two
 * derived flags that sort it for callers.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StudentExitLocationAssessment(
    val status: StudentExitLocationStatus,
    val exceptionCode: String? = null,
    val isException: Boolean,
    val distanceMeters: Double? = null,
    val thresholdMeters: Double,
    val accuracyMeters: Double? = null,
    val maximumAccuracyMeters: Double,
    val plannedTarget: ExitLocationPlannedTarget? = null
) {
    /**
     * True only when all four conditions hold, so an OutsideThreshold status lacking the exception
     * code or a distance reads false.
     */
    val isOutsidePlannedStop: Boolean
        get() = status == StudentExitLocationStatus.OutsideThreshold &&
            exceptionCode == "DropOffOutsidePlannedStop" &&
            isException &&
            distanceMeters != null

    /**
     * Four statuses where no distance verdict could be reached.
     */
    val isVerificationUnavailable: Boolean
        get() = status in setOf(
            StudentExitLocationStatus.MissingLocation,
            StudentExitLocationStatus.InsufficientAccuracy,
            StudentExitLocationStatus.PlannedStopUnavailable,
            StudentExitLocationStatus.UncertainDistance,
        )
}
