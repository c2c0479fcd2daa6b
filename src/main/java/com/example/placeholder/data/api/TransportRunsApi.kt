/*
 * Wraps the transport-run HTTP endpoints in suspend functions over a shared Ktor HttpClient. Each
 * function sends one GET or POST, and POSTs carry a JSON body. Each response body is decoded into
 * a DataEnvelope of the function's declared result type. The class holds no state other than the
 * client, so calls are independent of each other.
 */
package com.example.placeholder.data.api

import com.example.placeholder.data.auth.DataEnvelope
import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.AssignedTransportRunDetails
import com.example.placeholder.data.models.CompleteTransportRunRequest
import com.example.placeholder.data.models.CompleteTransportRunResult
import com.example.placeholder.data.models.CreateTransportRunDelayNoticeRequest
import com.example.placeholder.data.models.ExitLocationExplanation
import com.example.placeholder.data.models.ManualStudentCandidate
import com.example.placeholder.data.models.PagedData
import com.example.placeholder.data.models.RecordExitLocationExplanationRequest
import com.example.placeholder.data.models.RecordManualStudentEventRequest
import com.example.placeholder.data.models.RecordManualStudentEventResult
import com.example.placeholder.data.models.RecordNfcTapRequest
import com.example.placeholder.data.models.RecordNfcTapResult
import com.example.placeholder.data.models.RecordRunLocationRequest
import com.example.placeholder.data.models.RecordRunLocationResult
import com.example.placeholder.data.models.StartTransportRunRequest
import com.example.placeholder.data.models.StartTransportRunResult
import com.example.placeholder.data.models.TransportRunCompletionRequirements
import com.example.placeholder.data.models.TransportRunDelayNoticeResult
import com.example.placeholder.data.models.TransportRunSnapshotDetails
import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.data.network.Endpoints
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Holds only the injected client, so every request uses that client's configuration and this class
 * adds no retries or caching.
 */
class TransportRunsApi(private val client: HttpClient) {
    /**
     * Fetches one page of run summaries for a service date; calling getToday(d) with no other
     * arguments sends PageNumber=1 and PageSize=20 as query parameters.
     */
    suspend fun getToday(
        serviceDate: String,
        pageNumber: Int = 1,
        pageSize: Int = 20,
    ): DataEnvelope<PagedData<TransportRunSummary>> {
        val response: HttpResponse = client.get(Endpoints.TODAY_TRANSPORT_RUNS) {
            // The parameters are appended onto the endpoint URL, and their keys are sent with the
            // exact casing written here, which differs between serviceDate and the paging keys.
            url {
                parameters.append("serviceDate", serviceDate)
                parameters.append("PageNumber", pageNumber.toString())
                parameters.append("PageSize", pageSize.toString())
            }
        }
        // body() takes its target type from the declared return type and throws if the response
        // cannot be decoded into it, rather than returning null.
        return response.body()
    }

    /**
     * Takes no run id, so the endpoint itself decides which run counts as active.
     */
    suspend fun getActive(): DataEnvelope<ActiveTransportRunDetails> {
        val response: HttpResponse = client.get(Endpoints.ACTIVE_TRANSPORT_RUN)
        return response.body()
    }

    /**
     * The run id is placed into the path by the Endpoints helper; this method sends no query
     * parameters or body.
     */
    suspend fun getAssignedDetails(transportRunId: String): DataEnvelope<AssignedTransportRunDetails> {
        val response: HttpResponse = client.get(Endpoints.assignedTransportRunDetails(transportRunId))
        return response.body()
    }

    /**
     * Reads the run through the transportRunDetails path, which is a different endpoint from the
     * assigned-details call above.
     */
    suspend fun getRunSnapshot(transportRunId: String): DataEnvelope<TransportRunSnapshotDetails> {
        val response: HttpResponse = client.get(Endpoints.transportRunDetails(transportRunId))
        return response.body()
    }

    suspend fun start(
        transportRunId: String,
        startExceptionReason: String?,
    ): DataEnvelope<StartTransportRunResult> {
        // The reason is trimmed before it is wrapped in the request, so " traffic " is sent as
        // "traffic", and a null reason passes through the safe calls unchanged.
        val response: HttpResponse = client.post(Endpoints.startTransportRun(transportRunId)) {
            contentType(ContentType.Application.Json)
            // A blank reason is sent as null
            setBody(StartTransportRunRequest(startExceptionReason?.trim()?.ifEmpty { null }))
        }
        return response.body()
    }

    suspend fun createDelayNotice(
        transportRunId: String,
        request: CreateTransportRunDelayNoticeRequest,
    ): DataEnvelope<TransportRunDelayNoticeResult> {
        // The caller-built request is serialized as-is, with no trimming or validation here.
        val response: HttpResponse = client.post(Endpoints.transportRunDelayNotices(transportRunId)) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return response.body()
    }

    suspend fun recordManualEvent(
        transportRunId: String,
        request: RecordManualStudentEventRequest,
    ): DataEnvelope<RecordManualStudentEventResult> {
        // Records a student event entered by hand; the matching candidates come from
        // getManualStudentCandidates.
        val response: HttpResponse = client.post(Endpoints.manualStudentEvent(transportRunId)) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return response.body()
    }

    suspend fun recordNfcTap(
        transportRunId: String,
        request: RecordNfcTapRequest,
    ): DataEnvelope<RecordNfcTapResult> {
        // Posts the tap data unchanged under the run's NFC tap path.
        val response: HttpResponse = client.post(Endpoints.nfcTap(transportRunId)) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return response.body()
    }

    suspend fun recordExitLocationExplanation(
        transportRunId: String,
        studentEventId: String,
        request: RecordExitLocationExplanationRequest,
    ): DataEnvelope<ExitLocationExplanation> {
        // Uses the same path as getExitLocationExplanation, so the HTTP method alone separates
        // recording an explanation from reading it.
        val response: HttpResponse = client.post(Endpoints.exitLocationExplanation(transportRunId, studentEventId)) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return response.body()
    }

    suspend fun getExitLocationExplanation(
        transportRunId: String,
        studentEventId: String,
    ): DataEnvelope<ExitLocationExplanation> {
        // Needs both the run id and the student event id, because the explanation is keyed by the
        // event within the run.
        val response: HttpResponse = client.get(Endpoints.exitLocationExplanation(transportRunId, studentEventId))
        return response.body()
    }

    /**
     * Returns a plain list rather than PagedData, so all candidates arrive in a single response.
     */
    suspend fun getManualStudentCandidates(transportRunId: String): DataEnvelope<List<ManualStudentCandidate>> {
        val response: HttpResponse = client.get(Endpoints.manualStudentCandidates(transportRunId))
        return response.body()
    }

    suspend fun recordLocation(
        transportRunId: String,
        request: RecordRunLocationRequest,
    ): DataEnvelope<RecordRunLocationResult> {
        // Posts one location report for the run and returns the result the server reports for it.
        val response: HttpResponse = client.post(Endpoints.transportRunLocation(transportRunId)) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return response.body()
    }

    suspend fun complete(
        transportRunId: String,
        request: CompleteTransportRunRequest,
    ): DataEnvelope<CompleteTransportRunResult> {
        // The completion request is sent as given; the requirements that apply to it can be read
        // through getCompletionRequirements.
        val response: HttpResponse = client.post(Endpoints.completeTransportRun(transportRunId)) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        return response.body()
    }

    suspend fun getCompletionRequirements(transportRunId: String): DataEnvelope<TransportRunCompletionRequirements> {
        // A GET under the run's path that returns the completion requirements without changing the
        // run.
        val response: HttpResponse = client.get(Endpoints.transportRunCompletionRequirements(transportRunId))
        return response.body()
    }
}
