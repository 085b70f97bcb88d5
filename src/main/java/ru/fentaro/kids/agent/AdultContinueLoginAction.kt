/*
 * Bundles the email-code login inputs into a no-argument callback whose invoke passes them, in
 * continueAdultLogin's parameter order, to that function. The Compose states are shared references
 * rather than snapshots of their values. So anything continueAdultLogin writes to loading,
 * codeRequested, code, error or sdkLinkProof is what the owning UI sees. The coroutine scope and
 * onAuthenticated callback are forwarded exactly as given.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient

internal class AdultContinueLoginAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val email: androidx.compose.runtime.MutableState<String>,
    private val codeRequested: androidx.compose.runtime.MutableState<Boolean>,
    private val code: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val api: DeviceApiClient,
    private val serverUrl: String,
    private val sdkLinkProof: androidx.compose.runtime.MutableState<String?>,
    private val onAuthenticated: (AdultAuthTokens) -> Unit,
) : () -> Unit {
    override fun invoke() {
        continueAdultLogin(
            scope,
            loading,
            email,
            codeRequested,
            code,
            error,
            api,
            serverUrl,
            sdkLinkProof,
            onAuthenticated,
        )
    }
}
