package com.example.placeholder.data.network

private const val FILE_NAME = "amanakway_secure_session"

private const val SESSION_KEY = "session"

/**
 * Each call builds a new AndroidSecureSessionStore instance.
 */
public fun createPlatformSecureSessionStore(): SecureSessionStore =
    AndroidSecureSessionStore()
