/*
 * Wraps a shared Ktor HttpClient to read a student's service-point profile, register a confirmed
 * point and replace an existing one, decoding each response into a DataEnvelope. The calls keep no
 * state beyond the client.
 */
package com.example.placeholder.data.api

import com.example.placeholder.data.auth.DataEnvelope
import com.example.placeholder.data.models.RegisterConfirmedStudentPointRequest
import com.example.placeholder.data.models.RegisterConfirmedStudentPointResult
import com.example.placeholder.data.models.ReplaceStudentServicePointRequest
import com.example.placeholder.data.models.ReplaceStudentServicePointResult
import com.example.placeholder.data.models.StudentServicePointProfile
import com.example.placeholder.data.network.Endpoints
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class StudentServicePointsApi(
    private val client: HttpClient
) {
    suspend fun get(
        studentId: String,
        includeHistory: Boolean = false
    ): DataEnvelope<StudentServicePointProfile> =
        client.get(Endpoints.studentServicePoints(studentId)) {
            // The flag is always sent, as "true" or "false", so the default false still appears in
            // the query.
            parameter("includeHistory", includeHistory.toString())
        }.body()

    suspend fun register(
        studentId: String,
        request: RegisterConfirmedStudentPointRequest
    ): DataEnvelope<RegisterConfirmedStudentPointResult> =
        client.post(Endpoints.studentServicePoints(studentId)) {
            // Posts to the same path get reads; the content type is set before setBody so the
            // request object is sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()

    /**
     * Unlike register, this uses PUT on a single point's path built from both ids.
     */
    suspend fun replace(
        studentId: String,
        servicePointId: String,
        request: ReplaceStudentServicePointRequest
    ): DataEnvelope<ReplaceStudentServicePointResult> =
        client.put(Endpoints.studentServicePoint(studentId, servicePointId)) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
}
