// Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" whose KeyStore keeps secret keys in memory and whose AES KeyGenerator takes a
// KeyGenParameterSpec and files the new key under its alias. Ciphers come from the JDK, as the keys
// are plain AES keys. The host installs it as Android installs its own at process start.
package standin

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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn private constructor() : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
  private val secretKeys = ConcurrentHashMap<String, SecretKey>()

  init {
    putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = Store()
    })
    putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = Generator()
    })
  }

  private inner class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the current time on every call, unlike Android's keystore, which reports when the
     * entry was made.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (secretKeys.containsKey(alias)) Date() else null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      secretKeys[alias] = key as? SecretKey ?: throw java.security.KeyStoreException("only secret keys are kept")
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException("keys are imported as Key objects")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("no certificates are kept")

    override fun engineDeleteEntry(alias: String) {
      secretKeys.remove(alias)
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(secretKeys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = secretKeys.containsKey(alias)
    override fun engineSize(): Int = secretKeys.size
    override fun engineIsKeyEntry(alias: String): Boolean = secretKeys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
  }

  private inner class Generator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
      throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec
        ?: throw java.security.InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
      random?.let { this.random = it }
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

    /**
     * Only the spec's alias and key size are read; unlike Android's keystore, its purposes, block
     * modes and paddings are never enforced. The key is a plain SecretKeySpec whose getEncoded
     * returns its bytes, where Android keystore keys return null.
     */
    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "not initialised" }
      val bits = if (spec.keySize > 0) spec.keySize else 256
      val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
      secretKeys[spec.keystoreAlias] = key
      return key
    }
  }

  companion object {
    const val NAME = "AndroidKeyStore"

    /** Replaces any earlier instance with an empty keystore. */
    fun install() {
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStoreStandIn())
    }
  }
}
