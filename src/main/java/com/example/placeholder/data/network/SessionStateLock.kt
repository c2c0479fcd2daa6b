package com.example.placeholder.data.network

/** Serializes same-process mutations of session state. */
internal class SessionStateLock {
    private val monitor = Any()

    /**
     * This JVM monitor is reentrant per thread and gives no cross-process exclusion.
     */
    fun <T> locked(block: () -> T): T = synchronized(monitor, block)
}
