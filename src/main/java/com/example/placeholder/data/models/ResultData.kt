/*
 * Wraps a response payload of any type with a code and an optional message.
 */
package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ResultData<T>(
    val code: Int,
    val data: T? = null,
    val message: String? = null,
)
