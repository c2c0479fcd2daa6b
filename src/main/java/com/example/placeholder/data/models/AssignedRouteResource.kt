package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * A resource of an assigned route: an id plus an optional human-readable name.
 * [displayName] may be absent and defaults to null.
 */
@Serializable
data class AssignedRouteResource(
    val id: String,
    val displayName: String? = null,
)
