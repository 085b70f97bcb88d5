/*
 * Pairs this device with a server using the entered pairing code, then wipes local queued work and
 * stores the returned credentials. The bind request runs on the IO dispatcher inside runCatching,
 * so a thrown error becomes a user message rather than escaping. On success, four local stores are
 * cleared before the credentials are saved, and the UI state changes only when both steps succeed.
 * The loading flag wraps the whole sequence.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.accessibility.SoftControlRuntime
import ru.fentaro.kids.agent.persistence.ActiveDeviceSessionStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.persistence.DeviceSessionPurchaseQueue
import ru.fentaro.kids.agent.persistence.DeviceTaskActionQueue
import ru.fentaro.kids.agent.persistence.ScheduleReminderReactionQueue
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager

/**
 * Results go back only through the passed MutableState holders; the function returns nothing.
 */
internal suspend fun bindDevice(
    loading: MutableState<Boolean>,
    api: DeviceApiClient,
    credentialStore: DeviceCredentialStore,
    context: Context,
    usageAccessManager: UsageAccessManager,
    accessibilitySettingsManager: AccessibilitySettingsManager,
    queueHealthy: Boolean,
    serverUrl: MutableState<String>,
    pairingCode: MutableState<String>,
    actionQueue: DeviceTaskActionQueue,
    purchaseQueue: DeviceSessionPurchaseQueue,
    reminderReactionQueue: ScheduleReminderReactionQueue,
    activeSessionStore: ActiveDeviceSessionStore,
    queuedActions: MutableState<List<QueuedTaskAction>>,
    queuedPurchases: MutableState<List<QueuedSessionPurchase>>,
    credentialsState: MutableState<DeviceCredentials?>,
    message: MutableState<String>,
) {
    loading.value = true
    runCatching {
        // The network call runs off the caller's dispatcher, and the result resumes back on it for
        // the state writes.
        withContext(Dispatchers.IO) {
            claimDeviceCredentials(
                api,
                credentialStore,
                context,
                usageAccessManager,
                accessibilitySettingsManager,
                queueHealthy,
                serverUrl,
                pairingCode,
            )
        }
    }.onSuccess { credentials ->
        val cleared = actionQueue.clear() &&
            purchaseQueue.clear() &&
            reminderReactionQueue.clear() &&
            activeSessionStore.clear()
        // && short-circuits: if purchaseQueue.clear() returns false, the reminder and session
        // stores stay uncleared and the credentials are never saved.
        if (cleared && credentialStore.save(credentials)) {
            SoftControlRuntime.clear()
            // These in-memory lists mirror the queues that were just cleared.
            queuedActions.value = emptyList()
            queuedPurchases.value = emptyList()
            credentialsState.value = credentials
            // The code is cleared only after a successful save, so a failed attempt keeps it for a
            // retry.
            pairingCode.value = ""
            message.value = "Устройство привязано"
        } else {
            message.value = "Не удалось безопасно сохранить токен устройства"
        }
    }.onFailure {
        // Falls back to a fixed text when the exception carries no message.
        message.value = it.message ?: "Не удалось привязать устройство"
    }
    // Reached after both outcomes, because runCatching has already captured any failure from the
    // bind call.
    loading.value = false
}
