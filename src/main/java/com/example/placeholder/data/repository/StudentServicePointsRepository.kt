/*
 * Adapts the service-point API to Result-returning calls. Each operation calls the matching api
 * method, unwraps the data field of the response and runs inside result(). That helper turns a
 * null payload or any thrown exception into a failure, but lets coroutine cancellation propagate.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.api.StudentServicePointsApi
import com.example.placeholder.data.auth.DataEnvelope
import com.example.placeholder.data.models.RegisterConfirmedStudentPointRequest
import com.example.placeholder.data.models.RegisterConfirmedStudentPointResult
import com.example.placeholder.data.models.ReplaceStudentServicePointRequest
import com.example.placeholder.data.models.ReplaceStudentServicePointResult
import com.example.placeholder.data.models.StudentServicePointProfile

import java.util.concurrent.CancellationException

class StudentServicePointsRepository(
    private val api: StudentServicePointsApi,
) : StudentServicePointsRepositoryContract {
    /**
     * A response whose data is null becomes Result.failure with MissingResponseDataException, not
     * a success holding null.
     */
    override suspend fun get(
        studentId: String,
        includeHistory: Boolean,
    ): Result<StudentServicePointProfile> =
        result { api.get(studentId, includeHistory).data ?: throw MissingResponseDataException() }

    override suspend fun register(
        studentId: String,
        request: RegisterConfirmedStudentPointRequest,
    ): Result<RegisterConfirmedStudentPointResult> =
        result { api.register(studentId, request).data ?: throw MissingResponseDataException() }

    override suspend fun replace(
        studentId: String,
        servicePointId: String,
        request: ReplaceStudentServicePointRequest,
    ): Result<ReplaceStudentServicePointResult> =
        result {
            api.replace(studentId, servicePointId, request).data
                ?: throw MissingResponseDataException()
        }

    /**
     * Inline, so the block can call the api's suspend functions even though its own type is not
     * suspend.
     */
    private suspend inline fun <T> result(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
}
