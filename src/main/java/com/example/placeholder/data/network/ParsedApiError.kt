package com.example.placeholder.data.network

/**
 * Common error properties parsed from an API error response.
 */
public data class ParsedApiError(
    val title: String? = null,
    val status: Int? = null,
    val detail: String? = null,
    val code: String? = null,
    val message: String? = null,
    val traceId: String? = null,
    val validationErrors: Map<String, List<String>> = emptyMap(),
)
