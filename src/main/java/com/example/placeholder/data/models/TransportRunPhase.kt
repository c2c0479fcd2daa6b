package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/** Phase of a transport run. */
@Serializable
enum class TransportRunPhase {
    /**
     * Serialized by constant name, so renaming changes the encoded value.
     */
    Boarding,
    DropOff,
}
