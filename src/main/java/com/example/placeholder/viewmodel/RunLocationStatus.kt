/*
 * States a run's location reporting can be in, from inactive to stale.
 */
package com.example.placeholder.viewmodel

enum class RunLocationStatus {
    Inactive,
    PermissionRequired,
    Live,
    PendingSync,
    SendFailed,
    ProviderUnavailable,
    Stale
}
