/*
 * Serializable outcome of a run event: newly accepted or already processed.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class StudentRunEventDisposition {
    Accepted,
    AlreadyProcessed
}
