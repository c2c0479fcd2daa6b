/*
 * Serializable request with the platform and current build number; the application field defaults
 * when omitted.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CheckMobileAppVersionRequest(
    val application: String = "Supervisor",
    val platform: String,
    val currentBuildNumber: Int,
)
