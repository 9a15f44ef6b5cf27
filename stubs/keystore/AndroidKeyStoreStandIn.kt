/*
 * Stand-in for the device keystore: a JCA provider named "AndroidKeyStore" that exists only on an
 * Android device, not under Robolectric on the JVM. It offers what androidx.security's MasterKey
 * and Tink's AndroidKeystoreKmsClient use: a KeyStore of that name and an AES KeyGenerator that
 * takes a KeyGenParameterSpec. Keys are random AES keys kept in memory for the life of the JVM
 * (nothing is written to disk, nothing is hardware-backed); encryption with them is done by the
 * JDK's own AES/GCM. Installed by the host-side set-up (tests, the start) with
 * AndroidKeyStoreStandIn.install(); app code never references it.
 */
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

object AndroidKeyStoreStandIn {
    const val PROVIDER_NAME = "AndroidKeyStore"

    /** alias -> key and its creation time, shared by every KeyStore instance of the provider. */
    internal val entries = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

    /** Adds the provider once per JVM; later calls do nothing. */
    @JvmStatic
    @Synchronized
    fun install() {
        if (Security.getProvider(PROVIDER_NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
    }
}

/** A JUnit rule that installs the stand-in before each test: `@get:Rule val keystore = AndroidKeyStoreRule()`. */
class AndroidKeyStoreRule : TestRule {
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            AndroidKeyStoreStandIn.install()
            base.evaluate()
        }
    }
}

class AndroidKeyStoreProvider : Provider(AndroidKeyStoreStandIn.PROVIDER_NAME, "1.0", "In-memory stand-in for the Android device keystore") {
    init {
        putService(object : Service(this, "KeyStore", AndroidKeyStoreStandIn.PROVIDER_NAME, InMemoryKeyStoreSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = InMemoryKeyStoreSpi()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGeneratorSpi()
        })
    }
}

class InMemoryKeyStoreSpi : KeyStoreSpi() {
    private val entries get() = AndroidKeyStoreStandIn.entries

    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.second

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        require(key is SecretKey) { "only secret keys are kept" }
        entries[alias] = key to Date()
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        entries[alias] = SecretKeySpec(key, "AES") to Date()
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificates are not kept")

    override fun engineDeleteEntry(alias: String) {
        entries.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
    override fun engineSize(): Int = entries.size
    override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit

    // Like the device keystore, it is "loaded" with null and holds no file of its own.
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

    override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
}

/**
 * Generates a random AES key and files it under the spec's keystore alias. The spec is read by its
 * getters (getKeystoreAlias, getKeySize), so a KeyGenParameterSpec from any class loader works.
 */
class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keySize = 256
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        throw IllegalStateException("a KeyGenParameterSpec is required")
    }

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        val type = params.javaClass
        alias = type.getMethod("getKeystoreAlias").invoke(params) as String
        val size = type.getMethod("getKeySize").invoke(params) as Int
        keySize = if (size > 0) size else 256
        require(keySize in setOf(128, 192, 256)) { "unsupported AES key size $keySize" }
        if (random != null) this.random = random
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        throw IllegalStateException("a KeyGenParameterSpec is required")
    }

    override fun engineGenerateKey(): SecretKey {
        val name = checkNotNull(alias) { "not initialized" }
        val key = SecretKeySpec(ByteArray(keySize / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreStandIn.entries[name] = key to Date()
        return key
    }
}
