/*
 * Asks the server whether Android browser login is enabled. Any thrown failure counts as disabled
 * and returns false.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.DeviceApiClient

internal suspend fun adultAndroidBrowserLoginEnabled(client: DeviceApiClient, serverUrl: String): Boolean =
    runCatching { client.isAndroidBrowserLoginEnabled(serverUrl) }.getOrDefault(false)
