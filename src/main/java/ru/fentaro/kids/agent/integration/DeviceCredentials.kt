/*
 * Carries the server URL, the device, family and child ids, and the device token; the four child
 * display fields are optional and default to null; withConfiguredServerUrl readdresses them to the
 * server the app's settings pick.
 */
package ru.fentaro.kids.agent.integration

import ru.fentaro.kids.agent.AppRuntimeConfig

data class DeviceCredentials(
    val serverUrl: String,
    val deviceId: String,
    val familyId: String,
    val childId: String,
    val deviceToken: String,
    val childDisplayName: String? = null,
    val childAvatarKey: String? = null,
    val childAvatarColor: String? = null,
    val childAgeGroup: String? = null,
)

/** The same credentials, addressed to the server AppRuntimeConfig picks. */
fun DeviceCredentials.withConfiguredServerUrl(): DeviceCredentials =
    copy(serverUrl = AppRuntimeConfig.serverUrl(serverUrl))
