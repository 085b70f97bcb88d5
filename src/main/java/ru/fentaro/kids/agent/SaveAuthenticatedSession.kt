/*
 * Stores already authenticated tokens as the server's adult session and returns whether saving
 * succeeded.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.persistence.AdultSessionStore

internal fun saveAuthenticatedSession(
    adultSessionStore: AdultSessionStore,
    serverUrl: String,
    authenticatedTokens: AdultAuthTokens,
): Boolean = adultSessionStore.save(serverUrl, authenticatedTokens)
