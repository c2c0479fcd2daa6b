/*
 * Records where a TransportRunError arose. TransportRunError uses Operation when no source is
 * given.
 */
package com.example.placeholder.viewmodel

enum class TransportRunErrorSource {
    Operation,
    Refresh,
    Location
}
