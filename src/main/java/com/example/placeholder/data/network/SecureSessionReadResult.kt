/*
 * Available may carry a null session, and TemporarilyUnavailable carries the exception raised
 * while reading.
 */
package com.example.placeholder.data.network

import com.example.placeholder.data.auth.AuthSession

public sealed interface SecureSessionReadResult {
    public data class Available(val session: AuthSession?) : SecureSessionReadResult
    public data class TemporarilyUnavailable(val cause: Throwable) : SecureSessionReadResult
}
