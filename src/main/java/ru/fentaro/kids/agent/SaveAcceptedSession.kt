/*
 * Stores an accepted invitation's tokens as this server's adult session and returns the store's
 * success flag.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.FamilyInvitationAcceptance
import ru.fentaro.kids.agent.persistence.AdultSessionStore

internal fun saveAcceptedSession(
    adultSessionStore: AdultSessionStore,
    serverUrl: String,
    accepted: FamilyInvitationAcceptance,
): Boolean = adultSessionStore.save(serverUrl, accepted.tokens)
