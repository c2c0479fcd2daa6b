/*
 * Serializable wrapper that holds an optional `data` payload of type T, which is null when absent.
 */
package com.example.placeholder.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class DataEnvelope<T>(val data: T? = null)
