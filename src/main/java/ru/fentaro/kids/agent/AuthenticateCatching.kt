/*
 * Invokes the given authenticate callback and turns any thrown exception into a failed Result.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.DevProfile

internal fun authenticateCatching(
    authenticate: (DevProfile) -> UserProfile,
    profile: DevProfile,
): Result<UserProfile> {
    return runCatching { authenticate(profile) }
}
