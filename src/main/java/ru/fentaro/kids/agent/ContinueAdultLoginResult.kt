/*
 * Drives the two-step email login through one suspend call, with codeRequested choosing the step.
 * All client failures are caught into a failed Result.
 */
package ru.fentaro.kids.agent

import androidx.compose.runtime.MutableState
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient

// First call requests a code; once requested, the code is verified or used to link the pending native identity.
internal suspend fun continueAdultLoginResult(
    codeRequested: MutableState<Boolean>,
    client: DeviceApiClient,
    serverUrl: String,
    sdkLinkProof: MutableState<String?>,
    email: MutableState<String>,
    code: MutableState<String>,
): Result<AdultAuthTokens?> = runCatching {
    // codeRequested is only read here and never set, so moving to the second step is left to
    // whoever handles the result.
    if (codeRequested.value) {
        val linkProof = sdkLinkProof.value
        // With no link proof this is plain code verification. Otherwise the same email and code
        // are sent together with the proof.
        if (linkProof == null) {
            client.verifyAdultLoginCode(serverUrl, email.value, code.value)
        } else {
            client.linkNativeIdentity(
                serverUrl,
                email.value,
                code.value,
                linkProof,
            )
        }
    } else {
        client.requestAdultLoginCode(serverUrl, email.value)
        // A successful null means a code was sent, not that login finished.
        null
    }
}
