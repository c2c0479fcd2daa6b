/*
 * Holds a classified planned-route failure; only kind is required, and the optional fields carry
 * API error details.
 */
package com.example.placeholder.viewmodel

data class PlannedRouteError(
    val kind: PlannedRouteErrorKind,
    val title: String? = null,
    val status: Int? = null,
    val detail: String? = null,
    val serverMessage: String? = null,
    val code: String? = null,
    val traceId: String? = null,
    val validationErrors: Map<String, List<String>> = emptyMap()
)
