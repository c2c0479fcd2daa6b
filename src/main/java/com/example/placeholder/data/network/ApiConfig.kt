/*
 * Builds the API base URL from platform-supplied values and checks it against the current
 * AppEnvironment. Every read of baseHost normalizes and re-validates, so webSocketBaseHost and
 * webSocketUrl, which build on it, fail the same way for a bad host. validate rejects an
 * unparsable URL, a blank host, or a scheme and host that do not match Staging or Production.
 */
package com.example.placeholder.data.network

import io.ktor.http.Url

object ApiConfig {
    val environment: AppEnvironment
        get() = AppEnvironment.fromBuildValue(platformEnvironmentName())

    val baseHost: String
        get() {
            val normalized = platformBaseHost().trim().trimEnd('/') + "/"
            validate(environment, normalized)
            return normalized
        }

    val webSocketBaseHost: String
        get() = baseHost.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")

    /**
     * Leading slashes are stripped from path, so "/ws" and "ws" give the same URL.
     */
    fun webSocketUrl(path: String): String =
        webSocketBaseHost + path.trimStart('/')

    const val CONNECT_TIMEOUT_MILLIS: Long = 15_000L
    const val REQUEST_TIMEOUT_MILLIS: Long = 30_000L
    const val SOCKET_TIMEOUT_MILLIS: Long = 30_000L

    private fun validate(environment: AppEnvironment, baseHost: String) {
        val url = runCatching { Url(baseHost) }.getOrElse {
            throw IllegalArgumentException("BASE_HOST is invalid")
        }
        require(url.host.isNotBlank()) { "BASE_HOST must include a host" }
        when (environment) {
            AppEnvironment.Staging -> require(url.protocol.name == "https" && url.host == "api-staging.example-app.example") {
                "Staging BASE_HOST must be https://api-staging.example-app.example"
            }
            AppEnvironment.Production -> require(url.protocol.name == "https" && url.host == "api.example-app.example") {
                "Production BASE_HOST must be https://api.example-app.example"
            }
        }
    }
}
