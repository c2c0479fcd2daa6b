package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/** Snapshot of a transport run with its stops and road geometry. */
@Serializable
data class TransportRunSnapshotDetails(
    val run: TransportRunSnapshotSummary,
    val stops: List<TransportRunStopSnapshot>? = null,
    val roadGeometry: RoadGeometry? = null,
)
