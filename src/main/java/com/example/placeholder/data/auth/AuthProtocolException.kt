/*
 * Subclasses IllegalStateException with only a message, so handlers for IllegalStateException also
 * catch it.
 */
package com.example.placeholder.data.auth

class AuthProtocolException(message: String) : IllegalStateException(message)
