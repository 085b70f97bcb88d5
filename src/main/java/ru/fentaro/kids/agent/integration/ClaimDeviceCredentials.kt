/*
 * Pairs this device with a server by sending the entered server URL and pairing code along with an
 * installation id, a manufacturer-and-model name, the app's version name and a map of capability
 * flags, then returns the credentials produced by the client.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.os.Build

import androidx.compose.runtime.MutableState

import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager

/**
 * Every value is read at call time, so the capability map is a snapshot of the permissions granted
 * at that moment. A null versionName is sent as "unknown", and task_sync simply passes on the
 * queueHealthy flag supplied by the caller.
 */
internal suspend fun claimDeviceCredentials(
    client: DeviceApiClient,
    credentialStore: DeviceCredentialStore,
    context: Context,
    usageAccessManager: UsageAccessManager,
    accessibilitySettingsManager: AccessibilitySettingsManager,
    queueHealthy: Boolean,
    serverUrl: MutableState<String>,
    pairingCode: MutableState<String>,
): DeviceCredentials = client.claimDevice(
    serverUrl = serverUrl.value,
    pairingCode = pairingCode.value,
    installationId = credentialStore.installationId(),
    deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
    agentVersion = context.packageManager.getPackageInfo(
        context.packageName,
        0,
    ).versionName ?: "unknown",
    capabilities = mapOf(
        "usage_access" to usageAccessManager.isGranted(),
        "accessibility_soft_control" to accessibilitySettingsManager.isGranted(),
        "task_sync" to queueHealthy,
        "notifications" to notificationPermissionGranted(context),
    ),
)
