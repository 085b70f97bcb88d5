/*
 * The adult's sign-in through the VK ID and Yandex ID SDKs and linking them to the signed-in
 * account. Each VK request carries a fresh PKCE pair and state that the server checks the code
 * against. finishSdkLogin ends either provider's sign-in: signed in, or, when the server knows no
 * adult for that identity, the e-mail step, whose code then links the proof. From the parent
 * portal, connectAccountIdentity links a provider to the signed-in adult and reloads the portal.
 */
package ru.fentaro.kids.agent

import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.yandex.authsdk.YandexAuthResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.AndroidBrowserLogin
import ru.fentaro.kids.agent.integration.AndroidNativeAuthResult
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceApiException
import ru.fentaro.kids.agent.integration.rememberYandexIdLauncher
import ru.fentaro.kids.agent.integration.requestVkIdCode

/** The login screen's provider buttons, each shown when the server offers it and the build is set up for it. */
@Composable
internal fun AdultProviderButtons(
    scope: CoroutineScope,
    api: DeviceApiClient,
    serverUrl: String,
    sdkProviders: MutableState<Set<String>>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    onAuthenticated: (AdultAuthTokens) -> Unit,
    sdkLinkProof: MutableState<String?>,
    sdkLinkProvider: MutableState<String?>,
    emailExpanded: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val openYandex = rememberYandexIdLauncher { result ->
        loading.value = true
        error.value = ""
        scope.launch {
            loginYandex(api, serverUrl, result, loading, onAuthenticated, sdkLinkProof, sdkLinkProvider, emailExpanded, error)
        }
    }
    if ("vk" in sdkProviders.value && BuildConfig.NATIVE_VK_ID_CONFIGURED) {
        ProviderButton(
            "Войти через VK ID",
            R.drawable.auth_vk_mark,
            !loading.value,
            AdultVkLoginAction(
                scope, loading, error, context, sdkProviders, api, serverUrl, onAuthenticated,
                sdkLinkProof, sdkLinkProvider, emailExpanded,
            ),
        )
    }
    if ("yandex" in sdkProviders.value && BuildConfig.NATIVE_YANDEX_ID_CONFIGURED) {
        ProviderButton("Войти через Яндекс ID", R.drawable.auth_yandex_mark, !loading.value, openYandex)
    }
}

@Composable
private fun ProviderButton(label: String, mark: Int, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(mark), contentDescription = null, Modifier.size(20.dp))
            Text(label, color = LoginInk)
        }
    }
}

/** VK ID, asked for the e-mail too when the server can take it from there. */
internal fun openAdultVk(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    sdkProviders: MutableState<Set<String>>,
    api: DeviceApiClient,
    serverUrl: String,
    onAuthenticated: (AdultAuthTokens) -> Unit,
    sdkLinkProof: MutableState<String?>,
    sdkLinkProvider: MutableState<String?>,
    emailExpanded: MutableState<Boolean>,
) {
    val pkce = AndroidBrowserLogin.create()
    val state = AndroidBrowserLogin.create().verifier
    error.value = ""
    scope.launch {
        // VK ID shows its own screen; this one waits for the server only, as with Yandex ID.
        val verified = runCatching {
            requestVkIdCode(context, pkce.challenge, state, requestEmail = "vk_email" in sdkProviders.value)?.let { code ->
                loading.value = true
                withContext(Dispatchers.IO) { verifyVkNative(api, serverUrl, code, pkce, state) }
            }
        }
        // A null code: the person closed VK ID, and the screen stays as it was.
        if (verified.isFailure || verified.getOrNull() != null) {
            finishSdkLogin(
                loading, onAuthenticated, sdkLinkProof, sdkLinkProvider, emailExpanded, error, "VK ID",
                verified.map { outcome -> checkNotNull(outcome) },
            )
        }
    }
}

internal fun finishSdkLogin(
    loading: MutableState<Boolean>,
    onAuthenticated: (AdultAuthTokens) -> Unit,
    sdkLinkProof: MutableState<String?>,
    sdkLinkProvider: MutableState<String?>,
    emailExpanded: MutableState<Boolean>,
    error: MutableState<String>,
    providerLabel: String,
    result: Result<AndroidNativeAuthResult>,
) {
    loading.value = false
    result.onSuccess { outcome ->
        when (outcome) {
            is AndroidNativeAuthResult.Authenticated -> {
                sdkLinkProof.value = null
                sdkLinkProvider.value = null
                onAuthenticated(outcome.tokens)
            }
            is AndroidNativeAuthResult.EmailRequired -> {
                sdkLinkProof.value = outcome.proof
                sdkLinkProvider.value = providerLabel
                emailExpanded.value = true
            }
        }
    }.onFailure { failure ->
        error.value = (failure as? DeviceApiException)?.message ?: "Не удалось войти через $providerLabel"
    }
}

/** The portal's connect-identity command for the signed-in adult; Yandex ID answers through its own launcher. */
@Composable
internal fun rememberConnectAccountIdentity(
    scope: CoroutineScope,
    serverUrl: String,
    api: DeviceApiClient,
    tokens: AdultAuthTokens,
    webView: MutableState<WebView?>,
): (String) -> Unit {
    val context = LocalContext.current
    val connectingIdentity = remember { mutableStateOf(false) }
    val currentTokens = rememberUpdatedState(tokens)
    val openAccountYandex = rememberYandexIdLauncher { result ->
        connectingIdentity.value = true
        scope.launch {
            val linked = runCatching {
                val token = (result as YandexAuthResult.Success).token.value
                withContext(Dispatchers.IO) { api.connectAccountYandex(serverUrl, currentTokens.value.accessToken, token) }
            }
            connectingIdentity.value = false
            finishIdentityConnect(context, webView, "Яндекс ID", linked)
        }
    }
    return connectAccountIdentityAction(openAccountYandex, scope, connectingIdentity, webView, serverUrl, context, api, tokens)
}

/** One link at a time; the portal's client forwards only "vk" and "yandex". */
internal fun connectAccountIdentity(
    openAccountYandex: () -> Unit,
    scope: CoroutineScope,
    connectingIdentity: MutableState<Boolean>,
    webView: MutableState<WebView?>,
    serverUrl: String,
    context: Context,
    accountApi: DeviceApiClient,
    tokens: AdultAuthTokens,
    provider: String,
) {
    if (connectingIdentity.value) return
    if (provider == "yandex") {
        openAccountYandex()
        return
    }
    connectingIdentity.value = true
    val pkce = AndroidBrowserLogin.create()
    val state = AndroidBrowserLogin.create().verifier
    scope.launch {
        val linked = runCatching {
            requestVkIdCode(context, pkce.challenge, state)?.let { proof ->
                withContext(Dispatchers.IO) { connectAccountVkIdentity(accountApi, serverUrl, tokens, proof, pkce, state) }
            }
        }
        connectingIdentity.value = false
        finishIdentityConnect(context, webView, "VK ID", linked)
    }
}

/** A linked identity shows in the reloaded portal; a failure is told over it. Null: the person closed the SDK. */
private fun finishIdentityConnect(context: Context, webView: MutableState<WebView?>, providerLabel: String, linked: Result<Unit?>) {
    linked.onSuccess { done -> if (done != null) webView.value?.reload() }.onFailure { failure ->
        val message = (failure as? DeviceApiException)?.message ?: "Не удалось привязать $providerLabel"
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
