/*
 * Request body reporting a transport run delay in minutes, with a reason.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateTransportRunDelayNoticeRequest(
    val clientEventId: String,
    val delayMinutes: Int,
    val reason: String
)
