/*
 * Checks that a browser redirect URL is an exact HTTPS completion address on the allowed host and
 * pulls a login code from its fragment; encode gives unpadded URL-safe Base64.
 */
package ru.fentaro.kids.agent.integration

import java.net.URI
import java.util.Base64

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
