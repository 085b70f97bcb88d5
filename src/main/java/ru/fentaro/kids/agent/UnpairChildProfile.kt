/*
 * Runs the unpair request (unpairChildResult, the device revoked with the adult's token) off the
 * main thread, then writes its outcome into Compose screen state.
 * On success the confirmation flag is reset before the caller's callback runs. On failure the
 * exception message, or a fixed fallback text when it is null, is shown as the error.
 */
package ru.fentaro.kids.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceCredentials

/**
 * Unpairs the child profile after confirmation and updates the related screen state.
 */
internal suspend fun unpairChildProfile(
    api: DeviceApiClient,
    serverUrl: String,
    activeTokens: AdultAuthTokens,
    pairedCredentials: DeviceCredentials,
    onChildUnpaired: () -> Unit,
    confirmChildUnpair: MutableState<Boolean>,
    restorationError: MutableState<String?>,
    childUnpairInProgress: MutableState<Boolean>,
) {
    // The request runs on the IO dispatcher, and the state writes below happen back on the
    // caller's context.
    val result = withContext(Dispatchers.IO) {
        unpairChildResult(
            api = api,
            serverUrl = serverUrl,
            activeTokens = activeTokens,
            pairedCredentials = pairedCredentials,
        )
    }
    result.onSuccess {
        confirmChildUnpair.value = false
        onChildUnpaired()
    }.onFailure { exception ->
        restorationError.value = exception.message ?: "Не удалось отключить детский профиль."
    }
    // Reset after both success and failure, so a failed unpair does not leave the progress flag
    // set.
    childUnpairInProgress.value = false
}

/**
 * Revokes this phone's child device at the server with the adult's token; blocking, so it runs on
 * IO. Any failure, the server's refusal included, comes back in the result.
 */
internal fun unpairChildResult(
    api: DeviceApiClient,
    serverUrl: String,
    activeTokens: AdultAuthTokens,
    pairedCredentials: DeviceCredentials,
): Result<Unit> = runCatching {
    api.revokeChildDevice(serverUrl, activeTokens.accessToken, pairedCredentials)
}
