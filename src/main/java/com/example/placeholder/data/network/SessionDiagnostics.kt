package com.example.placeholder.data.network

/**
 * By default events are printed to stdout. The sink runs synchronously on the calling thread.
 */
internal class SessionDiagnostics(private val sink: (SessionDiagnostic) -> Unit = { println("AuthSession $it") }) {
    fun record(
        kind: SessionDiagnosticKind,
        trigger: RefreshTrigger? = null,
        reason: SessionEndReason? = null,
        httpStatus: Int? = null,
    ) = sink(SessionDiagnostic(kind, trigger, reason, httpStatus))
}
