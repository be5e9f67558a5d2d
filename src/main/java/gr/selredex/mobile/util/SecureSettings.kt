/*
 * Persists AppSettings in a private SharedPreferences file. Plain fields are stored as they are,
 * while the SIP password, ERP password and ERP access token are encrypted with an AES-GCM key held
 * in the Android Keystore. load and save map each AppSettings field to its own key, while
 * saveErpToken and clearErpToken touch only the token. encrypt and decrypt both go through
 * getOrCreateKey, so the key is created on first use and reused afterwards. Crypto failures do not
 * throw; they turn into empty strings.
 */
package gr.selredex.mobile.util

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Defaults match those of AppSettings itself, and an absent, corrupt or undecryptable secret
     * loads as an empty string rather than failing.
     */
    fun load(): AppSettings {
        return AppSettings(
            sipExtension = prefs.getString(KEY_SIP_EXTENSION, "").orEmpty(),
            sipPassword = decrypt(prefs.getString(KEY_SIP_PASSWORD, null)),
            pbxHost = prefs.getString(KEY_PBX_HOST, "").orEmpty(),
            pbxPort = prefs.getInt(KEY_PBX_PORT, 5060),
            sipTransport = prefs.getString(KEY_SIP_TRANSPORT, "UDP").orEmpty(),
            erpBaseUrl = prefs.getString(KEY_ERP_BASE_URL, "https://www2.erp-portal.example").orEmpty(),
            erpUsername = prefs.getString(KEY_ERP_USERNAME, "").orEmpty(),
            erpPassword = decrypt(prefs.getString(KEY_ERP_PASSWORD, null)),
            erpAccessToken = decrypt(prefs.getString(KEY_ERP_ACCESS_TOKEN, null)),
        )
    }

    fun save(settings: AppSettings) {
        prefs.edit()
            .putString(KEY_SIP_EXTENSION, settings.sipExtension.trim())
            .putString(KEY_SIP_PASSWORD, encrypt(settings.sipPassword))
            .putString(KEY_PBX_HOST, settings.pbxHost.trim())
            .putInt(KEY_PBX_PORT, settings.pbxPort)
            .putString(KEY_SIP_TRANSPORT, settings.sipTransport.uppercase())
            .putString(KEY_ERP_BASE_URL, settings.erpBaseUrl.trim().trimEnd('/'))
            .putString(KEY_ERP_USERNAME, settings.erpUsername.trim())
            .putString(KEY_ERP_PASSWORD, encrypt(settings.erpPassword))
            .putString(KEY_ERP_ACCESS_TOKEN, encrypt(settings.erpAccessToken))
            .apply()
    }

    fun saveErpToken(token: String) {
        prefs.edit().putString(KEY_ERP_ACCESS_TOKEN, encrypt(token)).apply()
    }

    /**
     * After this, load returns an empty erpAccessToken, so isErpConfigured then depends on the
     * username and password alone.
     */
    fun clearErpToken() {
        prefs.edit().remove(KEY_ERP_ACCESS_TOKEN).apply()
    }

    /**
     * Each call lets the cipher pick a fresh IV, so the same value encrypts differently every
     * time. An empty input or any exception stores an empty string.
     */
    private fun encrypt(value: String): String {
        if (value.isEmpty()) return ""
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
            // Stored as IV followed by ciphertext
            Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)
        }.getOrDefault("")
    }

    /**
     * Expects Base64 of a 12-byte IV followed by the ciphertext with its 128-bit GCM tag. Data no
     * longer than the IV, a different key or altered bytes all end in an empty string.
     */
    private fun decrypt(encoded: String?): String {
        if (encoded.isNullOrBlank()) return ""
        return runCatching {
            val data = Base64.decode(encoded, Base64.NO_WRAP)
            require(data.size > IV_SIZE)
            val iv = data.copyOfRange(0, IV_SIZE)
            val encrypted = data.copyOfRange(IV_SIZE, data.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
        }.getOrDefault("")
    }

    /**
     * The first call generates a 256-bit AES key under KEY_ALIAS, limited to GCM without padding,
     * and later calls return that existing key. If the key is removed from the keystore,
     * previously stored secrets can no longer be decrypted and load as empty.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existing != null) return existing

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    companion object {
        private const val PREFS_NAME = "orama_secure_settings"
        private const val KEY_ALIAS = "orama_mobile_credentials_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Must equal the IV length the cipher produces in encrypt, since decrypt splits the stored
         * bytes at this offset.
         */
        private const val IV_SIZE = 12

        private const val KEY_SIP_EXTENSION = "sipExtension"
        private const val KEY_SIP_PASSWORD = "sipPassword"
        private const val KEY_PBX_HOST = "pbxHost"
        private const val KEY_PBX_PORT = "pbxPort"
        private const val KEY_SIP_TRANSPORT = "sipTransport"
        private const val KEY_ERP_BASE_URL = "erpBaseUrl"
        private const val KEY_ERP_USERNAME = "erpUsername"
        private const val KEY_ERP_PASSWORD = "erpPassword"
        private const val KEY_ERP_ACCESS_TOKEN = "erpAccessToken"
    }
}
