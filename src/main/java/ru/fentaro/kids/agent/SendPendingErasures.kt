/*
 * Confirms each pending device erasure with its server and records only the confirmed ones as
 * sent, so the rest stay pending.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.persistence.PendingDeviceErasure

internal fun sendPendingErasures(
    pending: List<PendingDeviceErasure>,
    credentialStore: DeviceCredentialStore,
) {
    val apiClient = DeviceApiClient()
    for (item in pending) {
        // A thrown exception counts the same as a refusal, so one failing server does not stop the
        // loop over the remaining items.
        val confirmed = runCatching {
            apiClient.confirmDeviceErasure(item.serverUrl, item.token)
        }.getOrDefault(false)
        if (confirmed) {
            credentialStore.erasureSent(item.key)
        }
    }
}
