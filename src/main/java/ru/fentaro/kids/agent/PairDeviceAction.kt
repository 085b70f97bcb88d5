package ru.fentaro.kids.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager

/** Wraps the device pairing flow into a no-argument action. */
internal fun CoroutineScope.pairDeviceAction(
    loading: MutableState<Boolean>,
    pairingCode: MutableState<String>,
    error: MutableState<String>,
    onPaired: (DeviceCredentials) -> Unit,
    api: DeviceApiClient,
    serverUrl: String,
    credentialStore: DeviceCredentialStore,
    context: Context,
    usageAccessManager: UsageAccessManager,
    accessibilityManager: AccessibilitySettingsManager
): () -> Unit = { pairDevice(this, loading, pairingCode, error, onPaired, api, serverUrl, credentialStore, context, usageAccessManager, accessibilityManager) }
