/*
 * Serializable negotiate reply in which both fields are optional and decode as null when absent.
 */
package com.example.placeholder.data.realtime

import kotlinx.serialization.Serializable

@Serializable
internal data class SignalRNegotiateResponse(
    val connectionId: String? = null,
    val connectionToken: String? = null
)
