/*
 * Holds one planned stop's student counts: expected, boarded or passed, dropped off, on board,
 * unresolved and exceptions.
 */
package com.example.placeholder.data.models

data class ActivePlannedStopProgress(
    val expectedStudentCount: Int,
    val boardedOrPassedCount: Int,
    val droppedOffCount: Int,
    val onBoardCount: Int,
    val unresolvedCount: Int,
    val exceptionCount: Int
)
