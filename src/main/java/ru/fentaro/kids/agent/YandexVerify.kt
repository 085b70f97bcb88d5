/*
 * Sends a Yandex sign-in token to the server for checking and wraps the outcome in a Result.
 */
package ru.fentaro.kids.agent

import com.yandex.authsdk.YandexAuthResult
import ru.fentaro.kids.agent.integration.AndroidNativeAuthResult
import ru.fentaro.kids.agent.integration.DeviceApiClient

internal suspend fun verifyYandex(
    api: DeviceApiClient,
    serverUrl: String,
    result: YandexAuthResult
): Result<AndroidNativeAuthResult> {
    return runCatching {
        // A non-Success result fails the cast, and runCatching turns that into a failed Result.
        api.verifyNativeYandex(serverUrl, (result as YandexAuthResult.Success).token.value)
    }
}
