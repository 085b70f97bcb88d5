/*
 * Persists one device binding (server, device, family and child identifiers plus display fields)
 * in a private preferences file. The device token in it is encrypted with AES-GCM under an Android
 * Keystore key that getOrCreateKey creates on first use. save encrypts the token and writes every
 * field in one commit, and load reads them back and decrypts, reporting failure in its result
 * rather than throwing. detachForErasure moves the still-encrypted token and server into a
 * per-device pending entry and removes the binding in the same commit. pendingErasures decrypts
 * those entries until erasureSent deletes each one.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject
import ru.fentaro.kids.agent.integration.DeviceCredentials

/** Stores the device-only credential in private preferences, with the token encrypted by a non-exportable Android Keystore
key. */
class DeviceCredentialStore(context: Context) {
    /**
     * The binding keys, the installation id and the erasure entries all share this file, and
     * pendingErasures tells them apart by key prefix.
     */
    private val preferences =
        context.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )

    fun boundDeviceId(): String? = preferences.getString(KEY_DEVICE_ID, null)

    /**
     * Returns 0 when no binding has been saved, or after removeBinding dropped the timestamp.
     */
    fun pairedAtEpochMillis(): Long = preferences.getLong(KEY_PAIRED_AT, 0L)

    /**
     * Returns a stable random identifier for this installation. It is not a hardware identifier and survives app process restarts,
     * unlike timestamps generated in memory.
     */
    fun installationId(): String =
        preferences.getString(
            KEY_INSTALLATION_ID,
            null,
        )
            ?: UUID.randomUUID().toString().also { identifier ->
                check(preferences.edit().putString(KEY_INSTALLATION_ID, identifier).commit()) {
                    "Не удалось сохранить идентификатор установки"
                }
            }

    /**
     * With no ciphertext stored, as after clear or detachForErasure, the result has no credentials
     * and no error. Once a ciphertext exists, a missing IV or required identifier, bad Base64 or a
     * failed GCM tag check all fall into runCatching and yield null credentials with an error
     * message; the display fields may be absent.
     */
    internal fun load(): DeviceCredentialLoadResult {
        val ciphertext =
            preferences.getString(KEY_DEVICE_TOKEN, null)
                ?: return DeviceCredentialLoadResult(credentials = null)
        return runCatching {
            val decryptedToken = decrypt(ciphertext, requireNotNull(preferences.getString(KEY_TOKEN_IV, null)))
            DeviceCredentials(
                serverUrl = requireNotNull(preferences.getString(KEY_SERVER_URL, null)),
                deviceId = requireNotNull(preferences.getString(KEY_DEVICE_ID, null)),
                familyId = requireNotNull(preferences.getString(KEY_FAMILY_ID, null)),
                childId = requireNotNull(preferences.getString(KEY_CHILD_ID, null)),
                deviceToken = decryptedToken,
                childDisplayName = preferences.getString(KEY_CHILD_DISPLAY_NAME, null),
                childAvatarKey = preferences.getString(KEY_CHILD_AVATAR_KEY, null),
                childAvatarColor = preferences.getString(KEY_CHILD_AVATAR_COLOR, null),
                childAgeGroup = preferences.getString(KEY_CHILD_AGE_GROUP, null),
            )
        }.fold(
            onSuccess = { DeviceCredentialLoadResult(credentials = it) },
            onFailure = {
                DeviceCredentialLoadResult(
                    credentials = null,
                    errorMessage = "Не удалось расшифровать привязку устройства",
                )
            },
        )
    }

    /**
     * Any cipher, keystore or commit failure returns false instead of throwing. The editor is
     * committed only at the end, so a failure before that point leaves the previous binding as it
     * was.
     */
    fun save(credentials: DeviceCredentials): Boolean =
        runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed here: the Keystore cipher generates a fresh random one at init,
            // which is read back through cipher.iv and stored beside the ciphertext for decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val encryptedToken = cipher.doFinal(credentials.deviceToken.toByteArray(Charsets.UTF_8))
            val currentDeviceId = boundDeviceId()
            val editor = preferences.edit()
            // The pairing time is only reset when the device is bound to a different identifier.
            if (currentDeviceId != credentials.deviceId) {
                editor.putLong(KEY_PAIRED_AT, System.currentTimeMillis())
            }
            // The display fields may be null, and putString with null removes the key, so a value
            // from an earlier binding does not linger.
            editor
                .putString(KEY_SERVER_URL, credentials.serverUrl)
                .putString(KEY_DEVICE_ID, credentials.deviceId)
                .putString(KEY_FAMILY_ID, credentials.familyId)
                .putString(KEY_CHILD_ID, credentials.childId)
                .putString(KEY_CHILD_DISPLAY_NAME, credentials.childDisplayName)
                .putString(KEY_CHILD_AVATAR_KEY, credentials.childAvatarKey)
                .putString(KEY_CHILD_AVATAR_COLOR, credentials.childAvatarColor)
                .putString(KEY_CHILD_AGE_GROUP, credentials.childAgeGroup)
                .putString(KEY_DEVICE_TOKEN, encodeBase64(encryptedToken))
                .putString(KEY_TOKEN_IV, encodeBase64(cipher.iv))
                .commit()
        }.getOrDefault(false)

    /**
     * Removes only the binding; the installation id and any pending erasure entries stay.
     */
    fun clear(): Boolean = removeBinding(preferences.edit()).commit()

    /**
     * Atomically replaces the local binding with a proof holding the still encrypted token, kept until the erasure has been sent.
     */
    internal fun detachForErasure(deviceId: String): Boolean {
        // Returns false when nothing is bound or a different device is bound, so a stale id cannot
        // remove the current binding.
        if (boundDeviceId() != deviceId) return false
        // requireNotNull throws here, outside any runCatching, if a device id is bound without a
        // server, ciphertext or IV. The proof keeps only what decrypt needs later, with the token
        // still encrypted.
        val proof =
            JSONObject()
                .put("server", requireNotNull(preferences.getString(KEY_SERVER_URL, null)))
                .put("ciphertext", requireNotNull(preferences.getString(KEY_DEVICE_TOKEN, null)))
                .put("iv", requireNotNull(preferences.getString(KEY_TOKEN_IV, null)))
        // The proof and the binding removal share one editor, so the single commit applies both or
        // neither. A second detach for the same id overwrites the earlier entry.
        val editor = preferences.edit().putString(PENDING_ERASURE_PREFIX + deviceId, proof.toString())
        return removeBinding(editor).commit()
    }

    /**
     * Entries that are not strings, not valid JSON, lack a field or fail to decrypt are skipped
     * and stay in storage. For device id "d1" the key is "erasure_proof_d1", and callers
     * pass that key to erasureSent.
     */
    internal fun pendingErasures(): List<PendingDeviceErasure> =
        preferences.all.mapNotNull { (key, value) ->
            if (!key.startsWith(PENDING_ERASURE_PREFIX)) return@mapNotNull null
            runCatching {
                val json = JSONObject(value as String)
                PendingDeviceErasure(
                    key = key,
                    serverUrl = json.getString("server"),
                    token =
                        decrypt(
                            ciphertext = json.getString("ciphertext"),
                            iv = json.getString("iv"),
                        ),
                )
            }.getOrNull()
        }

    internal fun erasureSent(key: String): Boolean = preferences.edit().remove(key).commit()

    private fun removeBinding(editor: SharedPreferences.Editor): SharedPreferences.Editor =
        editor
            .remove(KEY_SERVER_URL)
            .remove(KEY_DEVICE_ID)
            .remove(KEY_PAIRED_AT)
            .remove(KEY_FAMILY_ID)
            .remove(KEY_CHILD_ID)
            .remove(KEY_CHILD_DISPLAY_NAME)
            .remove(KEY_CHILD_AVATAR_KEY)
            .remove(KEY_CHILD_AVATAR_COLOR)
            .remove(KEY_CHILD_AGE_GROUP)
            .remove(KEY_DEVICE_TOKEN)
            .remove(KEY_TOKEN_IV)

    /**
     * doFinal checks the 128-bit GCM tag, so a changed ciphertext or IV, or a different key,
     * throws instead of returning wrong text.
     */
    private fun decrypt(
        ciphertext: String,
        iv: String,
    ): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, decodeBase64(iv)),
        )
        return String(cipher.doFinal(decodeBase64(ciphertext)), Charsets.UTF_8)
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        // This is reached only when no key exists under the alias. The key is generated inside the
        // Keystore, and only a handle is returned.
        val generator =
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                KEYSTORE_PROVIDER,
            )
        // The purposes, GCM block mode and no padding must match TRANSFORMATION, or Cipher.init
        // rejects the key.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private fun encodeBase64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decodeBase64(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)

    private companion object {
        const val PREFERENCES_NAME = "device_credentials"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_PAIRED_AT = "paired_at_epoch_millis"
        const val KEY_FAMILY_ID = "family_id"
        const val KEY_CHILD_ID = "child_id"
        const val KEY_CHILD_DISPLAY_NAME = "child_display_name"
        const val KEY_CHILD_AVATAR_KEY = "child_avatar_key"
        const val KEY_CHILD_AVATAR_COLOR = "child_avatar_color"
        const val KEY_CHILD_AGE_GROUP = "child_age_group"
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_DEVICE_TOKEN = "device_token_ciphertext"
        const val KEY_TOKEN_IV = "device_token_iv"
        // No other key in this file begins with this prefix, which pendingErasures relies on to
        // tell proofs from binding fields.
        const val PENDING_ERASURE_PREFIX = "erasure_proof_"
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        // Renaming the alias would make getOrCreateKey generate a new key, and existing
        // ciphertexts would no longer decrypt.
        const val KEY_ALIAS = "fentaro_kids_device_token"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
    }
}
