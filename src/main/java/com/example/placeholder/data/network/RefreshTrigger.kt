/*
 * Names the causes that can start a refresh.
 */
package com.example.placeholder.data.network

public enum class RefreshTrigger {
    ACCESS_EXPIRY,
    API_UNAUTHORIZED,
    TENANT_RECOVERY,
    EXPLICIT_RECOVERY,
}
