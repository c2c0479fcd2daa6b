/*
 * Serializable API response envelope whose result data, error and message all default to null.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ApiResult<T>(
    val result: ResultData<T>? = null,
    val error: String? = null,
    val message: String? = null,
)
