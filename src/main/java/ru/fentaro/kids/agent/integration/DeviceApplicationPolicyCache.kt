/*
 * Caches server-sent application rules and confirms the cached revision back to the server.
 * savePolicyCache converts the policies, writes them with a pending marker, then calls
 * reportPendingPolicyCache right away. The marker is the server URL, device id and revision joined
 * by "|". Confirmation reads the marker back, sends the revision, and clears the marker on success
 * or on a 409 answer. Any other failure leaves the marker for a later call to retry.
 */
package ru.fentaro.kids.agent.integration

import ru.fentaro.kids.agent.persistence.CachedApplicationAccessRule
import ru.fentaro.kids.agent.persistence.DeviceApplicationPolicyStore
import ru.fentaro.kids.domain.ApplicationAccessMode

/**
 * Сохраняет правила приложений в локальный кэш вместе с отметкой о ревизии,
 * которую нужно подтвердить серверу.
 */
fun DeviceApiClient.savePolicyCache(
    credentials: DeviceCredentials,
    read: DeviceApplicationPolicyRead,
    store: DeviceApplicationPolicyStore,
    failureMessage: String = "Не удалось сохранить правила приложений на устройстве",
): List<DeviceApplicationPolicy> {
    // ApplicationAccessMode.valueOf throws on an unknown mode string, so nothing is saved in that
    // case.
    val rules =
        read.policies.map { policy ->
            CachedApplicationAccessRule(
                applicationId = policy.applicationId,
                displayName = policy.displayName,
                mode = ApplicationAccessMode.valueOf(policy.mode),
                focusBlocked = policy.focusBlocked,
            )
        }
    // With no revision the marker is null, so there is nothing to confirm later; with server "S",
    // device "d1" and revision "7" it is "S|d1|7".
    if (!store.save(
            rules,
            confirmationKey = read.revision?.let { credentials.policyConfirmationPrefix() + it },
            authorizedDeviceId = credentials.deviceId,
        )
    ) {
        throw PolicyCacheWriteException(failureMessage)
    }
    // Confirmation failures are swallowed here, so a saved cache still returns its policies.
    reportPendingPolicyCache(credentials, store)
    return read.policies
}

/**
 * Подтверждает серверу сохраненную в кэше ревизию правил; отметка снимается
 * при успехе или ответе 409.
 */
fun DeviceApiClient.reportPendingPolicyCache(
    credentials: DeviceCredentials,
    store: DeviceApplicationPolicyStore,
) {
    // A marker written for another server or device fails the prefix check, so it is neither sent
    // nor cleared.
    val revision =
        store.pendingConfirmation()
            ?.takeIf { it.startsWith(credentials.policyConfirmationPrefix()) }
            ?.removePrefix(credentials.policyConfirmationPrefix())
            ?: return
    val result = runCatching { confirmApplicationPolicyCache(credentials, revision) }
    val exception = result.exceptionOrNull()
    // Only a 409 counts as settled among failures; anything else keeps the marker.
    if (exception != null && (exception as? DeviceApiException)?.statusCode != 409) {
        return
    }
    // Clears by the full marker, rebuilt from the same prefix and revision.
    store.clearConfirmation(credentials.policyConfirmationPrefix() + revision)
}

private fun DeviceCredentials.policyConfirmationPrefix(): String =
    serverUrl + "|" + deviceId + "|"
