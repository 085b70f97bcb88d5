/*
 * Fetches which native identity providers the server offers. Any failure yields an empty set,
 * treated the same as none offered.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.DeviceApiClient

internal suspend fun adultNativeIdentityAvailability(client: DeviceApiClient, serverUrl: String): Set<String> =
    runCatching { client.nativeIdentityAvailability(serverUrl) }.getOrDefault(emptySet())
