/*
 * Two serializable sort directions, each encoded by its constant name, Asc or Desc.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class RouteSortDirection {
    Asc,
    Desc,
}
