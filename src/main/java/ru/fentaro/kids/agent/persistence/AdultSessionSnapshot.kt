/*
 * Adult session tokens plus their absolute access expiry.
 */
package ru.fentaro.kids.agent.persistence

import ru.fentaro.kids.agent.integration.AdultAuthTokens

data class AdultSessionSnapshot(
    val serverUrl: String,
    val tokens: AdultAuthTokens,
    val accessExpiresAtEpochMillis: Long,
) {
    /**
     * Expiry 1_000_000, now 950_000: true with the default 60_000 window, false with window 0.
     */
    fun requiresRefresh(
        nowEpochMillis: Long,
        safetyWindowMillis: Long = ACCESS_TOKEN_SAFETY_WINDOW_MILLIS,
    ): Boolean = accessExpiresAtEpochMillis <= nowEpochMillis + safetyWindowMillis
}
