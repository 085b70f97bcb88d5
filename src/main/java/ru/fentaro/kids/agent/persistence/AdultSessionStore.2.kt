/*
 * Extracts the account owner from an adult session's refresh token by reading the sub claim of its
 * middle dot-separated segment.
 */
package ru.fentaro.kids.agent.persistence

import android.util.Base64
import org.json.JSONObject
import ru.fentaro.kids.agent.integration.AdultAuthTokens

const val ACCESS_TOKEN_SAFETY_WINDOW_MILLIS = 60_000L

fun adultSessionOwner(tokens: AdultAuthTokens): String? =
    runCatching {
        // A missing segment, bad Base64, invalid JSON or absent or blank sub all yield null.
        val payload = tokens.refreshToken.split('.')[1]
        val decoded = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP)
        JSONObject(decoded.toString(Charsets.UTF_8)).getString("sub").takeIf(String::isNotBlank)
    }.getOrNull()
