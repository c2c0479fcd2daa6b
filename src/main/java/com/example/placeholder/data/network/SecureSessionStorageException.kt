/*
 * IllegalStateException with a fixed message, raised when secure session storage cannot be used.
 */
package com.example.placeholder.data.network

public class SecureSessionStorageException :
    IllegalStateException("Secure session storage is temporarily unavailable")
