/*
 * Holds the environment name and base host, which must be set through configureAndroidEnvironment
 * before either getter is called. It also supplies the OkHttp engine and the current wall-clock
 * time.
 */
package com.example.placeholder.data.network

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import kotlin.time.Instant

/**
 * Volatile so a value set on one thread is visible to networking threads.
 */
@Volatile
private var configuredBaseHost: String? = null

@Volatile
private var configuredEnvironment: String? = null

public fun configureAndroidEnvironment(environmentName: String, baseHost: String) {
    require(environmentName.isNotBlank()) { "APP_ENVIRONMENT must be configured" }
    require(baseHost.isNotBlank()) { "BASE_HOST must be configured" }
    configuredEnvironment = environmentName
    configuredBaseHost = baseHost
}

/**
 * Throws IllegalStateException if called before configuration.
 */
public fun platformEnvironmentName(): String =
    configuredEnvironment
        ?: error("Android environment must be configured from BuildConfig before networking starts")

public fun platformBaseHost(): String =
    configuredBaseHost
        ?: error("Android API base URL must be configured from BuildConfig before networking starts")

public fun platformHttpClientEngine(): HttpClientEngine = OkHttp.create()

public fun platformNow(): Instant =
    Instant.fromEpochMilliseconds(System.currentTimeMillis())
