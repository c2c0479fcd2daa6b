package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/** Minimal transport run payload. */
@Serializable
data class TransportRunSnapshotSummary(
    val transportRunId: String,
)
