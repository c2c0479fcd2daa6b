/*
 * Declares the service-point operations that the repository offers, each returning a Result so
 * that failures reach callers as values.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.RegisterConfirmedStudentPointRequest
import com.example.placeholder.data.models.RegisterConfirmedStudentPointResult
import com.example.placeholder.data.models.ReplaceStudentServicePointRequest
import com.example.placeholder.data.models.ReplaceStudentServicePointResult
import com.example.placeholder.data.models.StudentServicePointProfile

interface StudentServicePointsRepositoryContract {
    /**
     * includeHistory defaults to false, so a call that passes only studentId sends false to the
     * implementation.
     */
    suspend fun get(
        studentId: String,
        includeHistory: Boolean = false,
    ): Result<StudentServicePointProfile>

    suspend fun register(
        studentId: String,
        request: RegisterConfirmedStudentPointRequest,
    ): Result<RegisterConfirmedStudentPointResult>

    /**
     * Takes servicePointId in addition to studentId, which register does not.
     */
    suspend fun replace(
        studentId: String,
        servicePointId: String,
        request: ReplaceStudentServicePointRequest,
    ): Result<ReplaceStudentServicePointResult>
}
