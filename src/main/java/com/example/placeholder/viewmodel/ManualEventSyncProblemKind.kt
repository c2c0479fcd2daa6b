/*
 * Three kinds of sync problem a pending student event can have.
 */
package com.example.placeholder.viewmodel

enum class ManualEventSyncProblemKind {
    WaitingForConnection,
    TemporaryFailure,
    Rejected
}
