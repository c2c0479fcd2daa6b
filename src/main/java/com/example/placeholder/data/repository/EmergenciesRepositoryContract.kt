/*
 * Declares session-scoped suspending emergency calls: look up a run's open emergency, fetch one by
 * id, or raise one for a run.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.EmergencyDetails
import com.example.placeholder.data.models.RaiseEmergencyRequest
import com.example.placeholder.data.models.RaiseEmergencyResult
import com.example.placeholder.data.network.SessionScope

interface EmergenciesRepositoryContract {
    /**
     * Unlike details, success here may carry null, so callers must handle an empty success apart
     * from a failure.
     */
    suspend fun open(scope: SessionScope, runId: String): Result<EmergencyDetails?>

    suspend fun details(scope: SessionScope, id: String): Result<EmergencyDetails>

    suspend fun raise(scope: SessionScope, runId: String, request: RaiseEmergencyRequest): Result<RaiseEmergencyResult>
}
