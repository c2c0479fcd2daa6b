package com.example.placeholder.data.network

import com.example.placeholder.data.auth.AuthSession

/** Session paired with the generation it was taken from. */
class SessionHandle(
    val session: AuthSession,
    internal val generation: Long,
)
