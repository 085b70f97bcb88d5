/*
 * Builds a PKCE-style pair: create draws 32 random bytes and encodes them as the verifier, and
 * challenge hashes that verifier with SHA-256 on every read. androidBrowserLoginCode checks that a
 * browser redirect URL is an exact HTTPS completion address on the allowed host and pulls a login
 * code from its fragment; encode gives unpadded URL-safe Base64.
 */
package ru.fentaro.kids.agent.integration

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

class AndroidBrowserLogin private constructor(val verifier: String) {
    companion object {
        fun create(): AndroidBrowserLogin {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return AndroidBrowserLogin(encode(bytes))
        }
    }

    val challenge: String
        get() {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII))
            return encode(digest)
        }
}

internal fun encode(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

internal fun androidBrowserLoginCode(dataUrl: String?, allowedHost: String): String? {
    val uri = dataUrl?.let { runCatching { URI(it) }.getOrNull() } ?: return null
    val isComplete =
        uri.scheme == "https" &&
            uri.host == allowedHost &&
            uri.port in listOf(-1, 443) &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawPath == "/android/auth/complete"
    return if (isComplete) {
        // The whole fragment must be code= plus exactly 43 URL-safe characters, so a fragment with
        // anything extra gives null.
        Regex("""code=([A-Za-z0-9_-]{43})""").matchEntire(uri.rawFragment ?: "")?.groupValues?.get(1)
    } else {
        null
    }
}
