/*
 * Serializable set of the ways a transport run can originate.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class TransportRunOrigin {
    Scheduled,
    Unplanned,
    Exceptional,
}
