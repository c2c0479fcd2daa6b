/*
 * Carries an HTTP status and parsed error fields; the exception message prefers detail, which
 * defaults to message, then title.
 */
package com.example.placeholder.data.network

class ApiException(
    val statusCode: Int,
    message: String? = null,
    val errorCode: String? = null,
    val traceId: String? = null,
    val title: String? = null,
    val detail: String? = message,
    val validationErrors: Map<String, List<String>> = emptyMap(),
) : IllegalStateException(detail ?: message ?: title)
