/*
 * Serializable enum of the two states a service point record can hold.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class ServicePointStatus {
    Confirmed,
    Superseded
}
