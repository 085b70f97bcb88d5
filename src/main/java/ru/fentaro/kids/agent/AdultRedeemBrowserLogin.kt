/*
 * Exchanges a browser return code and its verifier for adult auth tokens. Any thrown exception is
 * wrapped in a failed Result instead of propagating to the caller.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient

internal suspend fun adultRedeemBrowserLogin(
    client: DeviceApiClient,
    serverUrl: String,
    returnCode: String,
    verifier: String,
): Result<AdultAuthTokens> = runCatching {
    client.redeemAndroidBrowserLogin(
        serverUrl,
        returnCode,
        verifier,
    )
}
