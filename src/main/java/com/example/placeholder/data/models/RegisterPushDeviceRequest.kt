/*
 * Serializable body naming an installation, its token, platform and application.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * application defaults to "Supervisor" when the caller omits it.
 */
@Serializable
data class RegisterPushDeviceRequest(
    val installationId: String,
    val registrationToken: String,
    val platform: String,
    val application: String = "Supervisor",
)
