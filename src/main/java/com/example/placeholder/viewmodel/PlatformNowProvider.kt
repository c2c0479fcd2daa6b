/*
 * Wraps platformNow as a zero-argument function returning the current Instant.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.network.platformNow

import kotlin.time.Instant

private object PlatformNowProvider : () -> Instant {
    override fun invoke(): Instant = platformNow()
}
