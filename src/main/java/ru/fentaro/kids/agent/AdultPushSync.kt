/*
 * Keeps the server-side push subscription for this adult in step with whether notifications work,
 * and mirrors the outcome in a locally stored receipt. With no current registration id nothing
 * happens; otherwise it registers or unregisters, saving or clearing the receipt only when that
 * call succeeds.
 */
package ru.fentaro.kids.agent

import android.os.Build
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.FirebaseDevicePushRegistrationProvider
import ru.fentaro.kids.agent.persistence.AdultPushReceipt
import ru.fentaro.kids.agent.persistence.AdultPushReceiptStore

internal suspend fun syncAdultPushReceipt(
    pushRegistrationProvider: FirebaseDevicePushRegistrationProvider,
    notificationsOperational: Boolean,
    receiptStore: AdultPushReceiptStore,
    api: DeviceApiClient,
    serverUrl: String,
    activeTokens: AdultAuthTokens,
) {
    val registrationId = pushRegistrationProvider.currentRegistrationId() ?: return
    if (notificationsOperational) {
        runCatching {
            // A stored receipt is reused only for the same server URL; after switching servers it
            // is ignored and a null receipt token is sent.
            val previousReceipt = receiptStore.load()?.takeIf { it.serverUrl == serverUrl }
            api.registerAdultPushSubscription(
                serverUrl = serverUrl,
                accessToken = activeTokens.accessToken,
                registrationId = registrationId,
                existingReceiptToken = previousReceipt?.receiptToken,
                appVersion = BuildConfig.VERSION_NAME,
                platformVersion = Build.VERSION.RELEASE,
            )
        }.onSuccess { credentials ->
            receiptStore.save(
                AdultPushReceipt(
                    serverUrl = serverUrl,
                    subscriptionId = credentials.subscriptionId,
                    receiptToken = credentials.receiptToken,
                ),
            )
        }
    } else {
        // Failures in either branch are swallowed, leaving the stored receipt as it was.
        runCatching {
            api.unregisterAdultPushSubscription(
                serverUrl = serverUrl,
                accessToken = activeTokens.accessToken,
                registrationId = registrationId,
            )
        }.onSuccess {
            receiptStore.clear()
        }
    }
}
