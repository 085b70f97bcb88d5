/*
 * Packs every input of openAdultVk into a reusable no-argument callback, so a click handler can
 * start that login without capturing each value itself. Each invoke forwards the same scope, API
 * client, server URL and onAuthenticated callback, in openAdultVk's parameter order. The
 * MutableState fields are passed by reference, so openAdultVk reads and writes the same loading,
 * error, provider, link-proof and email-expanded states the UI observes.
 */
package ru.fentaro.kids.agent

import android.content.Context
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient

internal class AdultVkLoginAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val context: Context,
    private val sdkProviders: androidx.compose.runtime.MutableState<Set<String>>,
    private val api: DeviceApiClient,
    private val serverUrl: String,
    private val onAuthenticated: (AdultAuthTokens) -> Unit,
    private val sdkLinkProof: androidx.compose.runtime.MutableState<String?>,
    private val sdkLinkProvider: androidx.compose.runtime.MutableState<String?>,
    private val emailExpanded: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openAdultVk(
            scope,
            loading,
            error,
            context,
            sdkProviders,
            api,
            serverUrl,
            onAuthenticated,
            sdkLinkProof,
            sdkLinkProvider,
            emailExpanded,
        )
    }
}
