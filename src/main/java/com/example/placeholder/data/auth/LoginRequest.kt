/*
 * Serializable phone-and-password login credentials; tenantId defaults to null when not given.
 */
package com.example.placeholder.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val countryCode: String,
    val phoneNumber: String,
    val password: String,
    val tenantId: String? = null
)
