/*
 * Names the states that active-run location tracking can report.
 */
package com.example.placeholder.data.repository

enum class ActiveRunTrackingStatus {
    Inactive,
    Acquiring,
    Live,
    PendingSync,
    PermissionRequired,
    ProviderUnavailable,
    SendFailed,
    Stale,
}
