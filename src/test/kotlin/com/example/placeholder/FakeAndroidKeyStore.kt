/*
 * Supplies a test-only JCA provider named AndroidKeyStore, whose key store and AES key generator
 * share one in-memory map from alias to key. install registers the provider. Generating a key with
 * a KeyGenParameterSpec files the new key under the spec's alias, and later KeyStore lookups by
 * that alias return it. Keys are never written out and carry no certificates.
 */
package com.example.placeholder

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Stand-in for the device's "AndroidKeyStore", which Robolectric does not have: an in-memory key
 * store plus an AES key generator that files each key under its KeyGenParameterSpec alias. With it
 * androidx.security's MasterKey and EncryptedSharedPreferences work as on a device.
 */
object FakeAndroidKeyStore {
    /**
     * Both the provider and its KeyStore service are registered under this name, so lookups by
     * that name reach them.
     */
    private const val NAME = "AndroidKeyStore"
    /**
     * Shared by Spi and AesGenerator and never cleared by install, so keys stay for the life of
     * the loaded class. The concurrent map tolerates access from several threads.
     */
    private val keys = ConcurrentHashMap<String, Key>()

    /** Replaces any earlier registration, which may come from another Robolectric sandbox's classes. */
    fun install() {
        // removeProvider does nothing when no provider of that name is registered, so the first
        // install works too.
        Security.removeProvider(NAME)
        Security.addProvider(object : Provider(NAME, "1.0", "in-memory AndroidKeyStore for tests") {
            init {
                // JCA creates the service class by name through reflection, so Spi needs a public
                // no-argument constructor, which this nested class has.
                put("KeyStore.$NAME", Spi::class.java.name)
                // Routes an AES KeyGenerator requested from this provider to AesGenerator, which
                // is what files the generated key in the shared map.
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
    }

    class Spi : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias returns null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * No creation time is stored, so any existing key reports the time of the call.
         */
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.let { Date() }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * Copies the aliases first, so the returned enumeration does not reflect later changes to
         * the map.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * Load and store do nothing, so a caller can load(null) before use without effect.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        /**
         * Holds the spec from the last spec-based init, and generateKey cannot run without one.
         */
        private var spec: KeyGenParameterSpec? = null

        /**
         * Init without a spec leaves spec as it was, so generateKey then fails unless an earlier
         * spec-based init set one.
         */
        override fun engineInit(random: SecureRandom?) = Unit
        /**
         * Any parameters that are not a KeyGenParameterSpec, including null, make this cast throw.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineGenerateKey(): SecretKey {
            // Throws IllegalStateException if no spec-based init happened.
            val spec = checkNotNull(spec)
            // The key material comes from the JDK's SunJCE AES generator at the spec's keySize,
            // for example 256 bits when the spec asks for 256. The SecureRandom passed to init is
            // not used.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec.keySize) }.generateKey()
            // Filing the key under the alias is what makes it visible to Spi. A second key for the
            // same alias replaces the first.
            keys[spec.keystoreAlias] = key
            return key
        }
    }
}
