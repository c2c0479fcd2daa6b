/*
 * Kinds of session event recorded through SessionDiagnostics, covering refresh outcomes, removal,
 * storage and ignored responses.
 */
package com.example.placeholder.data.network

enum class SessionDiagnosticKind {
    REFRESH_STARTED,
    REFRESH_SUCCEEDED,
    TEMPORARY_FAILURE,
    PERMANENT_FAILURE,
    SESSION_REMOVED,
    STORAGE_UNAVAILABLE,
    STALE_RESPONSE_IGNORED,
}
