package com.example.placeholder.data.network

/** Session scope paired with its generation; the generation stays internal. */
class SessionIdentity(
    val scope: SessionScope,
    internal val generation: Long,
)
