/*
 * Holds one published push with a counter that tells repeated pushes apart.
 */
package com.example.placeholder.notifications

data class TransportAbsencePushState(
    val revision: Long = 0L,
    val latest: StudentTransportAbsencePush? = null
)
