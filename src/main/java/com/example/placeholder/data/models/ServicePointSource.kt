/*
 * Serializable enum of the three roles a service point can come from.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class ServicePointSource {
    Supervisor,
    Guardian,
    SchoolStaff
}
