/*
 * Serializable result page; items may be omitted and then default to null.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class PagedData<T>(
    val items: List<T>? = null,
    val pageNumber: Int,
    val pageSize: Int,
    val totalCount: Int,
    val totalPages: Int
)
