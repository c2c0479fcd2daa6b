package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/** Lifecycle status of a transport run. */
@Serializable
enum class TransportRunStatus {
    /** Run is scheduled. */
    Scheduled,
    /** Run is in progress. */
    Active,
    /** Run has been completed. */
    Completed,
    /** Run was cancelled. */
    Cancelled,
}
