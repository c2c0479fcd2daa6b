package com.example.placeholder.data.models

import kotlinx.serialization.Serializable

/**
 * Outbox entry for a manual student operational event.
 */
@Serializable
data class ManualStudentEventOutboxRecord(
    val clientEventId: String,
    val userAccountId: String,
    val tenantId: String,
    val transportRunId: String,
    val studentId: String,
    val studentDisplayName: String? = null,
    val eventType: ManualStudentEventType,
    val occurredAtUtc: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val exceptionReason: String? = null,
    val accuracyMeters: Double? = null,
    val deliveryPath: ManualEventDeliveryPath = ManualEventDeliveryPath.OfflineBatch,
    val status: ManualEventOutboxStatus = ManualEventOutboxStatus.Pending,
    val retryCount: Int = 0,
    val lastHttpStatus: Int? = null,
    val lastErrorCode: String? = null,
    val lastError: String? = null,
    val lastTraceId: String? = null,
    val createdAtUtc: String,
    val nextAttemptAtUtc: String? = null,
    val lastAttemptAtUtc: String? = null,
)
