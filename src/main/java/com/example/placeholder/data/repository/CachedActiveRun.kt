/*
 * Bundles an active run's details with its account and school strings as one kotlinx-serializable
 * record.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.ActiveTransportRunDetails
import kotlinx.serialization.Serializable

@Serializable
internal data class CachedActiveRun(
    val account: String,
    val school: String,
    val run: ActiveTransportRunDetails,
)
