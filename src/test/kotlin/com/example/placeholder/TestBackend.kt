package com.example.placeholder

import com.example.placeholder.data.network.configureAndroidEnvironment
import stubs.StubServer

/**
 * Tests reach the stub backend (stubs/) through this: call `TestBackend.reset()` before each test; it
 * starts the stub once (per JVM, or per Robolectric sandbox), points the app at it and reseeds it.
 */
object TestBackend {
    val stub: StubServer by lazy {
        StubServer.start().also {
            // OkHttp trusts the JVM's default trust store; the stub's certificate is the only one needed.
            System.setProperty("javax.net.ssl.trustStore", it.trustStoreFile.path)
            System.setProperty("javax.net.ssl.trustStorePassword", StubServer.PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }

    fun reset(): StubServer = stub.apply {
        reset()
        accessTokenLifetimeSeconds = 900
        configureAndroidEnvironment("production", baseHost)
    }
}
