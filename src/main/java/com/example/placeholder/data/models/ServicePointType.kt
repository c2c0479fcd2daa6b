/*
 * Serializable enum of the two kinds of service point.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class ServicePointType {
    Home,
    SharedStop
}
