/*
 * Adapts the transport-runs contract to the direct manual-event contract: submit hands each event
 * straight to recordManualEvent and returns its result.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ManualStudentEvent
import com.example.placeholder.data.repository.DirectManualEventRepositoryContract
import com.example.placeholder.data.repository.TransportRunsRepositoryContract

private class DirectManualEventRepository(
    private val contract: TransportRunsRepositoryContract,
) : DirectManualEventRepositoryContract {
    override suspend fun submit(event: ManualStudentEvent) =
        contract.recordManualEvent(event)
}
