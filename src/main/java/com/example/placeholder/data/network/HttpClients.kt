/*
 * Bundles a public and an authenticated Ktor client so both close together.
 */
package com.example.placeholder.data.network

import io.ktor.client.HttpClient

public data class HttpClients(
    val `public`: HttpClient,
    val authenticated: HttpClient,
) {
    public fun close() {
        `public`.close()
        authenticated.close()
    }
}
