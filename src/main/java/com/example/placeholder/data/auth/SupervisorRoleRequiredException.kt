/*
 * Defines a message-less IllegalStateException subtype that callers can catch by its type.
 */
package com.example.placeholder.data.auth

class SupervisorRoleRequiredException : IllegalStateException()
