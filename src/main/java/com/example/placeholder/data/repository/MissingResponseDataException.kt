/*
 * An IllegalStateException subclass whose message is always missing_response_data.
 */
package com.example.placeholder.data.repository

class MissingResponseDataException : IllegalStateException("missing_response_data")
