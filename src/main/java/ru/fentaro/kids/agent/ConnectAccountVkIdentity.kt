/*
 * Links a VK ID sign-in to an adult account that already exists.
 */
package ru.fentaro.kids.agent

import com.vk.id.auth.AuthCodeData
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.AndroidBrowserLogin
import ru.fentaro.kids.agent.integration.DeviceApiClient

internal suspend fun connectAccountVkIdentity(
    accountApi: DeviceApiClient,
    serverUrl: String,
    tokens: AdultAuthTokens,
    proof: AuthCodeData,
    pkce: AndroidBrowserLogin,
    state: String
) {
    // The adult access token identifies the account, and the value the client returns is
    // discarded, so only thrown exceptions report failure.
    accountApi.connectAccountVk(
        serverUrl = serverUrl,
        accountToken = tokens.accessToken,
        code = proof.code,
        deviceId = proof.deviceId,
        verifier = pkce.verifier,
        state = state
    )
}
