/*
 * Keeps the application Context from initialize for requireContext, which throws
 * IllegalStateException until initialize has run.
 */
package com.example.placeholder.data.network

import android.content.Context

object AndroidSecureStorage {
    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    internal fun requireContext(): Context =
        appContext ?: error("AndroidSecureStorage.initialize must be called from Application.onCreate")
}
