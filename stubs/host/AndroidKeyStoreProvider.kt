/*
 * Host stand-in (not the app's code): the "AndroidKeyStore" security provider that Android has and
 * the JVM under Robolectric lacks. It offers the two services the app's encrypted stores ask it
 * for: a KeyStore of that name, holding secret keys in memory for the JVM's life, and an AES
 * KeyGenerator that takes a KeyGenParameterSpec (alias and key size) and stores the new key under
 * its alias. The stores' AES/GCM/NoPadding ciphers then run on the JDK's own implementation with
 * those keys. The tests and the start call install(); the app's code never does.
 */
package stubs.host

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
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreProvider {
    private const val NAME = "AndroidKeyStore"

    /** Keys by alias, shared by every KeyStore instance of the provider, as on a device. */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider once per JVM; Robolectric's sandboxes share the registration. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(
            object : Provider(NAME, "1.0", "In-memory AndroidKeyStore stand-in") {
                init {
                    putService(service(this, "KeyStore", NAME) { InMemoryKeyStore() })
                    putService(service(this, "KeyGenerator", "AES") { AliasedAesKeyGenerator() })
                }
            },
        )
    }

    private fun service(provider: Provider, type: String, algorithm: String, create: () -> Any) =
        object : Provider.Service(provider, type, algorithm, "stubs.host.$type$algorithm", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = create()
        }

    private class InMemoryKeyStore : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Ключи задаются только объектом Key")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
            throw UnsupportedOperationException("Сертификаты не поддерживаются")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
    }

    /**
     * The spec is read through its getters by name: android.security.keystore.KeyGenParameterSpec
     * is loaded once per Robolectric sandbox, so a class check would fail in all but the first.
     */
    private class AliasedAesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 256
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("Нужен KeyGenParameterSpec с псевдонимом ключа")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            keySize = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES", "SunJCE")
            if (random != null) generator.init(keySize, random) else generator.init(keySize)
            val key = SecretKeySpec(generator.generateKey().encoded, "AES")
            keys[checkNotNull(alias) { "KeyGenerator не инициализирован" }] = key
            return key
        }
    }
}
