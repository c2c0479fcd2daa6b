/*
 * One session event: its kind, plus an optional trigger, end reason and HTTP status.
 */
package com.example.placeholder.data.network

data class SessionDiagnostic(
    val kind: SessionDiagnosticKind,
    val trigger: RefreshTrigger? = null,
    val reason: SessionEndReason? = null,
    val httpStatus: Int? = null,
)
