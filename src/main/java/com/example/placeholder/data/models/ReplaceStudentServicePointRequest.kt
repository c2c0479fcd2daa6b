/*
 * Serializable body giving a service point's type, usage, coordinates, optional description and
 * expected revision.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * description may be omitted and then defaults to null.
 */
@Serializable
data class ReplaceStudentServicePointRequest(
    val expectedRevision: Long,
    val type: ServicePointType,
    val usage: ServicePointUsage,
    val latitude: Double,
    val longitude: Double,
    val description: String? = null,
)
