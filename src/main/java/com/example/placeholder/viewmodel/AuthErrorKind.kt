/*
 * Kinds of authentication failure, with UNKNOWN for any other case.
 */
package com.example.placeholder.viewmodel

enum class AuthErrorKind {
    INVALID_DATA,
    INVALID_CREDENTIALS,
    FORBIDDEN,
    RATE_LIMITED,
    SERVER,
    TIMEOUT,
    OFFLINE,
    SUPERVISOR_ROLE_REQUIRED,
    UNKNOWN,
}
