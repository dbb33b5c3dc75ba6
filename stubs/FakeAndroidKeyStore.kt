/**
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks and no registry serves: a minimal in-memory
 * JCA provider named "AndroidKeyStore" (a key store and an AES key generator). The tests and the example install it
 * before Passport.init; where the real provider exists, install() leaves it alone.
 */
package cn.zalleria.passport.sdk.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec

object FakeAndroidKeyStore {
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(ProviderImpl())
    }

    class ProviderImpl : Provider("AndroidKeyStore", "1.0", "fake AndroidKeyStore for tests") {
        init {
            put("KeyStore.AndroidKeyStore", KeyStoreImpl::class.java.name)
            put("KeyGenerator.AES", AesKeyGen::class.java.name)
        }
    }

    private val entries = Collections.synchronizedMap(LinkedHashMap<String, Key>())

    class KeyStoreImpl : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        // Gives the time of the call, while the real store returns the time the entry was made.
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { entries[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Generates a plain AES key and stores it under the KeyGenParameterSpec's alias, like the real provider. */
    class AesKeyGen : KeyGeneratorSpi() {
        private val delegate = KeyGenerator.getInstance("AES", "SunJCE")
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) { delegate.init(256) }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as android.security.keystore.KeyGenParameterSpec
            alias = spec.keystoreAlias; delegate.init(if (spec.keySize > 0) spec.keySize else 256)
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) { delegate.init(keysize) }
        /**
         * SunJCE keys can be read back, while the real AndroidKeyStore's keys give null from
         * getEncoded. The spec's purposes and block modes are not enforced here, unlike in the
         * real provider.
         */
        override fun engineGenerateKey(): SecretKey = delegate.generateKey().also { k -> alias?.let { entries[it] = k } }
    }
}
