package com.example.placeholder.data.repository

/**
 * File-private, so only code in this file can create it.
 */
private data class ManualEventFailureDiagnostic(
    val httpStatus: Int?,
    val errorCode: String?,
    val detail: String?,
    val traceId: String?,
)
