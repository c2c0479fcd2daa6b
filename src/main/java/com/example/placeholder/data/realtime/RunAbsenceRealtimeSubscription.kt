/*
 * A fun interface, so a lambda can serve as the handle that subscribe returns.
 */
package com.example.placeholder.data.realtime

fun interface RunAbsenceRealtimeSubscription {
    fun close()
}
