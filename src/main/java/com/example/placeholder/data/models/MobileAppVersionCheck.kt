/*
 * Carries a serializable version-check result: build numbers, configuration state and update
 * flags.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * The nullable fields default to null, so decoding accepts input that omits them.
 */
@Serializable
data class MobileAppVersionCheck(
    val application: String,
    val platform: String,
    val currentBuildNumber: Int,
    val isConfigured: Boolean,
    val updateAvailable: Boolean,
    val updateRequired: Boolean,
    val latestVersion: String? = null,
    val latestBuildNumber: Int? = null,
    val minimumSupportedBuildNumber: Int? = null,
    val message: String? = null,
    val storeUrl: String? = null
)
