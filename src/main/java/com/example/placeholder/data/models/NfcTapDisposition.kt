/*
 * Serializable three-value outcome; constants are encoded by name, so renaming breaks decoding.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class NfcTapDisposition {
    Accepted,
    AlreadyProcessed,
    Duplicate
}
