/*
 * Chooses which adult tokens to use. A stored session is refreshed when it is due and otherwise
 * used as is. Only when dev access is enabled is a stored dev profile traded for a new session,
 * which is then saved. Any load error is returned alongside the tokens.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.persistence.AdultSessionStore
import ru.fentaro.kids.agent.persistence.DevAdultProfileStore

/**
 * Loads or refreshes the stored adult session. Falls back to a dev session only when dev profile
 * access is enabled and a dev profile is stored.
 */
internal fun resolveAdultTokens(
    adultSessionStore: AdultSessionStore,
    serverUrl: String,
    devProfileStore: DevAdultProfileStore,
    api: DeviceApiClient,
): Pair<AdultAuthTokens?, String?> {
    val load = adultSessionStore.load(serverUrl)
    // A load error clears the store, but load.session is still read below.
    if (load.errorMessage != null) {
        adultSessionStore.clear()
    }

    val savedSession = load.session
    val resolved = when {
        savedSession?.requiresRefresh(System.currentTimeMillis()) == true -> runCatching {
            adultSessionStore.refresh(serverUrl, savedSession.tokens.accessToken, api)
        }.getOrNull() ?: savedSession.tokens
        savedSession != null -> savedSession.tokens
        AppRuntimeConfig.devProfileAccessEnabled -> devProfileStore.load(serverUrl)?.let { devProfile ->
            runCatching {
                api.createDevAdultSession(serverUrl, devProfile)
            }.onSuccess { tokens ->
                adultSessionStore.save(serverUrl, tokens)
            }.onFailure {
                // A dev profile that fails to open a session is cleared, so it is not tried again.
                devProfileStore.clear()
            }.getOrNull()
        }
        else -> null
    }
    return resolved to load.errorMessage
}
