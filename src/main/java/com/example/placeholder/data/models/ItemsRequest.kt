/*
 * Serializable paging request that defaults to page 1, limit 20 and no query.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ItemsRequest(
    val page: Int = 1,
    val limit: Int = 20,
    val query: String? = null,
)
