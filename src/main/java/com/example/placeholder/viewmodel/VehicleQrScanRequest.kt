/*
 * Immutable value holding a run id, vehicle id and revision, compared field by field.
 */
package com.example.placeholder.viewmodel

data class VehicleQrScanRequest(
    val transportRunId: String,
    val vehicleId: String,
    val revision: Long,
)
