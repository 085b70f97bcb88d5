/*
 * Creates a callback that starts linking an identity provider to the signed-in account.
 */
package ru.fentaro.kids.agent

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient

/**
 * Binds the portal's client, tokens, web view and busy flag once and returns a callback taking a
 * provider name; each call hands it to connectAccountIdentity, which opens the Yandex ID launcher
 * for "yandex" and otherwise links VK ID, then reloads the web view.
 */
internal fun connectAccountIdentityAction(
    openAccountYandex: () -> Unit,
    scope: CoroutineScope,
    connectingIdentity: MutableState<Boolean>,
    webView: MutableState<WebView?>,
    serverUrl: String,
    context: Context,
    accountApi: DeviceApiClient,
    tokens: AdultAuthTokens
): (String) -> Unit = { provider -> connectAccountIdentity(openAccountYandex, scope, connectingIdentity, webView, serverUrl, context, accountApi, tokens, provider) }
