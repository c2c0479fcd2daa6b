/*
 * Pairs an error kind with optional server text, code and display message, and where the error
 * arose.
 */
package com.example.placeholder.viewmodel

data class TransportRunError(
    val kind: TransportRunErrorKind,
    val serverMessage: String? = null,
    val errorCode: String? = null,
    val displayMessage: String? = null,
    val source: TransportRunErrorSource = TransportRunErrorSource.Operation
)
