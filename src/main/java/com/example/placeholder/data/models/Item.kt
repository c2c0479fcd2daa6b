/*
 * Serializable item record whose id, title and subtitle all default to null.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
)
