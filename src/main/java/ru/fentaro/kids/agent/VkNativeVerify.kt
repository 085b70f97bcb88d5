/*
 * Sends a VK ID sign-in result to the server for checking: the code and device id from the VK
 * result, the PKCE verifier and the state string go to the client, and its answer is returned
 * unchanged.
 */
package ru.fentaro.kids.agent

import com.vk.id.auth.AuthCodeData
import ru.fentaro.kids.agent.integration.AndroidBrowserLogin
import ru.fentaro.kids.agent.integration.AndroidNativeAuthResult
import ru.fentaro.kids.agent.integration.DeviceApiClient

internal suspend fun verifyVkNative(
    api: DeviceApiClient,
    serverUrl: String,
    resultCode: AuthCodeData,
    pkce: AndroidBrowserLogin,
    state: String
): AndroidNativeAuthResult {
    // Exceptions from the client propagate to the caller because nothing is caught here.
    return api.verifyNativeVk(
        serverUrl = serverUrl,
        code = resultCode.code,
        deviceId = resultCode.deviceId,
        verifier = pkce.verifier,
        state = state
    )
}
