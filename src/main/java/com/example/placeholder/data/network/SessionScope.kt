package com.example.placeholder.data.network

/** User/tenant pair identifying a session. */
data class SessionScope(
    val userAccountId: String,
    val tenantId: String,
)
