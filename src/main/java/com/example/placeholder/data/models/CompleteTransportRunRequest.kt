/*
 * Serializable request where confirmStudentsRemaining is required; the exception reason and
 * vehicle QR code default to null.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CompleteTransportRunRequest(
    val confirmStudentsRemaining: Boolean,
    val completionExceptionReason: String? = null,
    val vehicleQrCode: String? = null
)
