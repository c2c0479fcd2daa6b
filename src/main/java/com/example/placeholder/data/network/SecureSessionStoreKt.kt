package com.example.placeholder.data.network

import com.example.placeholder.data.auth.AuthSession

/**
 * Gives "42::7" for user account 42 in tenant 7.
 */
public fun AuthSession.profileKey(): String = "$userAccountId::$tenantId"
