/*
 * The result of a dev profile sign-in: the chosen profile and the adult session the server opened
 * for it.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DevProfile

internal data class UserProfile(
    val profile: DevProfile,
    val tokens: AdultAuthTokens,
)
