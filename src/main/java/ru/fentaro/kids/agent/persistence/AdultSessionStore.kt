/*
 * Keeps the adult session encrypted with an AES-GCM key from the Android Keystore, stored in
 * private SharedPreferences as Base64 ciphertext and IV. save turns tokens into JSON with an
 * absolute expiry and encrypts it; load reverses this and ignores sessions saved for another
 * server. refresh combines them under a process-wide lock, refreshing over the network only when
 * needed and saving only if storage did not change meanwhile. adultSessionOwner reads the account
 * owner from the sub claim in the middle dot-separated segment of the refresh token.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceApiException

class AdultSessionStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Nothing stored or a different server gives a null session with no error; any failure, such
     * as a missing IV, a regenerated key, altered data or bad JSON, gives a null session with an
     * error message.
     */
    fun load(expectedServerUrl: String): AdultSessionLoadResult {
        val ciphertext = preferences.getString(KEY_PAYLOAD, null) ?: return AdultSessionLoadResult(null)
        return runCatching {
            val iv = requireNotNull(preferences.getString(KEY_IV, null))
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(GCM_TAG_LENGTH_BITS, decodeBase64(iv)),
            )
            val payload = JSONObject(String(cipher.doFinal(decodeBase64(ciphertext)), Charsets.UTF_8))
            AdultSessionSnapshot(
                serverUrl = payload.getString("server_url"),
                tokens = AdultAuthTokens(
                    accessToken = payload.getString("access_token"),
                    refreshToken = payload.getString("refresh_token"),
                    expiresIn = payload.getInt("expires_in"),
                ),
                accessExpiresAtEpochMillis = payload.getLong("access_expires_at_epoch_millis"),
            )
        }.map { snapshot ->
            if (normalizeServerUrl(snapshot.serverUrl) != normalizeServerUrl(expectedServerUrl)) {
                null
            } else {
                snapshot
            }
        }.fold(
            onSuccess = { session -> AdultSessionLoadResult(session) },
            onFailure = {
                AdultSessionLoadResult(
                    session = null,
                    errorMessage = "Не удалось восстановить защищённую взрослую сессию",
                )
            },
        )
    }

    /**
     * expectedAccessToken is the token the caller last used; comparing it with the stored one lets
     * concurrent callers share a single network refresh.
     */
    internal fun refresh(
        serverUrl: String,
        expectedAccessToken: String,
        api: DeviceApiClient,
        portalOwner: String? = null,
    ): AdultAuthTokens = synchronized(refreshLock) {
        val current = load(serverUrl).session
            ?: throw DeviceApiException(401, null, "Сессия завершена")
        // With portalOwner given, tokens whose owner differs cause a 409 and no refresh.
        if (portalOwner != null && adultSessionOwner(current.tokens) != portalOwner) {
            throw DeviceApiException(409, null, "Учётная запись изменилась")
        }
        // A stored token that differs from the caller's and is not yet expired means another
        // caller already refreshed, so it is returned as is; otherwise a refresh runs.
        if (
            current.tokens.accessToken != expectedAccessToken &&
            !current.requiresRefresh(System.currentTimeMillis(), safetyWindowMillis = 0L)
        ) {
            return current.tokens
        }
        // Only refreshLock is held here, so save or clear may change storage during the call.
        val refreshed = api.refreshAdultSession(serverUrl, current.tokens.refreshToken)
        synchronized(preferences) {
            // The stored session may have been replaced while the refresh request was running.
            val latest = load(serverUrl).session
            // Data-class equality covers URL, tokens and expiry, so a cleared or rewritten session
            // aborts with 409 rather than being overwritten.
            if (latest != current) {
                throw DeviceApiException(409, null, "Сессия изменилась")
            }
            if (!save(serverUrl, refreshed)) {
                throw IllegalStateException("Не удалось сохранить обновлённую сессию")
            }
        }
        refreshed
    }

    /**
     * Expiry is now plus expiresIn seconds, negatives clamped to 0: now 1_000_000 and expiresIn
     * 900 give 1_900_000. Any failure returns false.
     */
    fun save(
        serverUrl: String,
        tokens: AdultAuthTokens,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): Boolean = synchronized(preferences) {
        runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // Without an IV argument the cipher makes a fresh one each save, read back from
            // cipher.iv and stored for load.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val payload = JSONObject().apply {
                put("server_url", normalizeServerUrl(serverUrl))
                put("access_token", tokens.accessToken)
                put("refresh_token", tokens.refreshToken)
                put("expires_in", tokens.expiresIn)
                put(
                    "access_expires_at_epoch_millis",
                    nowEpochMillis + tokens.expiresIn.coerceAtLeast(0) * 1000L,
                )
            }.toString().toByteArray(Charsets.UTF_8)
            preferences.edit()
                .putString(KEY_PAYLOAD, encodeBase64(cipher.doFinal(payload)))
                .putString(KEY_IV, encodeBase64(cipher.iv))
                .commit()
        }.getOrDefault(false)
    }

    /**
     * Removes only the session keys; the Keystore key stays for later saves.
     */
    fun clear(): Boolean = synchronized(preferences) {
        preferences.edit().remove(KEY_PAYLOAD).remove(KEY_IV).commit()
    }

    /**
     * load(null) initialises the Keystore; the 256-bit AES GCM key is created once under KEY_ALIAS
     * and reused after.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
        keyStore.load(null)
        val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
        if (existing != null) return existing
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER,
        )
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

    /**
     * Trims spaces and trailing slashes, so "host/ " equals "host".
     */
    private fun normalizeServerUrl(value: String): String = value.trim().trimEnd('/')

    private fun encodeBase64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decodeBase64(value: String): ByteArray =
        Base64.decode(value, Base64.NO_WRAP)

    private companion object {
        // Companion-level, so one lock serialises refresh across all store instances.
        val refreshLock = Any()
        const val PREFERENCES_NAME = "adult_session"
        const val KEY_PAYLOAD = "session_ciphertext"
        const val KEY_IV = "session_iv"
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val KEY_ALIAS = "fentaro_kids_adult_session"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
    }
}

const val ACCESS_TOKEN_SAFETY_WINDOW_MILLIS = 60_000L

fun adultSessionOwner(tokens: AdultAuthTokens): String? =
    runCatching {
        // A missing segment, bad Base64, invalid JSON or absent or blank sub all yield null.
        val payload = tokens.refreshToken.split('.')[1]
        val decoded = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
        JSONObject(decoded.toString(Charsets.UTF_8)).getString("sub").takeIf(String::isNotBlank)
    }.getOrNull()
