// Stand-in for the app's backend, written from the app's own callers: starts the stub from the
// command line (README, "The stub backend"). Port from -Dstub.port or STUB_PORT, default 8443.
package stubs

fun main() {
    val port = (System.getProperty("stub.port") ?: System.getenv("STUB_PORT"))?.toIntOrNull() ?: 8443
    val stub = StubServer.start(port)
    println("Stub backend: ${stub.baseHost}")
    println("Trust store (PKCS12, password ${StubServer.PASSWORD}): ${stub.trustStoreFile}")
    println("Map ${StubServer.HOST} to this machine (e.g. -Djdk.net.hosts.file=stubs/hosts). Ctrl+C stops it.")
    Thread.currentThread().join()
}
