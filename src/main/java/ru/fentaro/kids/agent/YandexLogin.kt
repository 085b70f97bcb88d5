/*
 * Verifies a Yandex sign-in on the IO dispatcher, then hands the outcome and the screen's shared
 * state to finishSdkLogin under the Yandex provider label.
 */
package ru.fentaro.kids.agent

import androidx.compose.runtime.MutableState
import com.yandex.authsdk.YandexAuthResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient

internal suspend fun loginYandex(
    api: DeviceApiClient,
    serverUrl: String,
    yandexResult: YandexAuthResult,
    loading: MutableState<Boolean>,
    onAuthenticated: (AdultAuthTokens) -> Unit,
    sdkLinkProof: MutableState<String?>,
    sdkLinkProvider: MutableState<String?>,
    emailExpanded: MutableState<Boolean>,
    error: MutableState<String>
) {
    // verifyYandex never throws here because failures arrive as a failed Result, and withContext
    // then returns to the caller's context for the state updates.
    val result = withContext(Dispatchers.IO) { verifyYandex(api, serverUrl, yandexResult) }
    finishSdkLogin(loading, onAuthenticated, sdkLinkProof, sdkLinkProvider, emailExpanded, error, "Яндекс ID", result)
}
