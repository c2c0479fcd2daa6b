package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ManualEventDeliveryPath
import com.example.placeholder.data.models.ManualEventOutboxStatus
import com.example.placeholder.data.models.ManualStudentEventType

/**
 * A student event that is still local/pending but needs human attention because it cannot be
 * delivered yet or the backend durably rejected it.
 */
data class ManualEventSyncProblem(
    val clientEventId: String,
    val transportRunId: String,
    val studentId: String,
    val eventType: ManualStudentEventType,
    val status: ManualEventOutboxStatus,
    val kind: ManualEventSyncProblemKind,
    val message: String,
    val deliveryPath: ManualEventDeliveryPath,
    val httpStatus: Int? = null,
    val errorCode: String? = null,
    val technicalDetail: String? = null,
    val traceId: String? = null,
    val attemptedAtUtc: String,
    val canRetry: Boolean = false,
    val requiresExceptionReason: Boolean = false
)
