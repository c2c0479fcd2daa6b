/*
 * Serializable start request whose only field, an optional exception reason, defaults to null.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StartTransportRunRequest(
    val startExceptionReason: String? = null
)
