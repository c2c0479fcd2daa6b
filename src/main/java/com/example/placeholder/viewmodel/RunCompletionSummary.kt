/*
 * Per-run student tallies at completion, plus the completion time and whether completion happened
 * remotely.
 */
package com.example.placeholder.viewmodel

data class RunCompletionSummary(
    val transportRunId: String,
    val waitingCount: Int,
    val onBoardCount: Int,
    val droppedOffCount: Int,
    val exceptionCount: Int = 0,
    val completedAtUtc: String? = null,
    val completedRemotely: Boolean = false
)
