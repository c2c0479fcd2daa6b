package com.example.placeholder.data.repository

/**
 * Internal to the module; only ManualEventOutboxSyncer creates it.
 */
internal data class ManualEventFailureDiagnostic(
    val httpStatus: Int?,
    val errorCode: String?,
    val detail: String?,
    val traceId: String?,
)
