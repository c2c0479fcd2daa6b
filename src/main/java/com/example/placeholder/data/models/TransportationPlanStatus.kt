/*
 * Serializable plan state that is either Draft or Published.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class TransportationPlanStatus {
    Draft,
    Published
}
