/*
 * Result of reading the stored vault: the active session, possibly null, or a storage failure with
 * its cause.
 */
package com.example.placeholder.data.network

import com.example.placeholder.data.auth.AuthSession

/** Outcome of restoring a stored session. */
sealed interface SessionRestoreResult {
    data class Available(val session: AuthSession?) : SessionRestoreResult
    data class TemporarilyUnavailable(val cause: Throwable) : SessionRestoreResult
}
