/*
 * Declares how callers subscribe to absence updates for one transport run, receiving each update
 * through a callback and getting back a closable subscription handle.
 */
package com.example.placeholder.data.realtime

import kotlinx.coroutines.CoroutineScope

interface RunAbsenceRealtimeContract {
    fun subscribe(
        scope: CoroutineScope,
        transportRunId: String,
        onUpdate: (StudentTransportAbsenceRealtimeUpdate) -> Unit
    ): RunAbsenceRealtimeSubscription
}
