/*
 * Serializable payload that carries a single tenant identifier and nothing else.
 */
package com.example.placeholder.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class CreateTenantSessionRequest(
    val tenantId: String
)
