/*
 * Serializable result pairing an EmergencyDetails incident with a flag marking whether it was
 * already processed.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class RaiseEmergencyResult(
    val incident: EmergencyDetails,
    val alreadyProcessed: Boolean
)
