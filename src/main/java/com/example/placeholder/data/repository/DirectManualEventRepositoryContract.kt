/*
 * Declares one suspending call that submits a manual student event and wraps its outcome or
 * failure in a Result.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.ManualStudentEvent
import com.example.placeholder.data.models.RecordManualStudentEventResult

interface DirectManualEventRepositoryContract {
    suspend fun submit(event: ManualStudentEvent): Result<RecordManualStudentEventResult>
}
