/*
 * Serializable enum of which trip legs a service point serves.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class ServicePointUsage {
    Pickup,
    DropOff,
    Both
}
