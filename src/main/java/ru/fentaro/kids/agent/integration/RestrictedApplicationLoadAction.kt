/*
 * Wraps one call to loadRestrictedApplicationOffer, with the given scope, state holders, controller
 * and application id, in a no-argument callback.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The holders are captured by reference, so loadRestrictedApplicationOffer reads and writes their
 * contents when the callback runs, and each invocation repeats the call.
 */
internal fun restrictedApplicationLoadAction(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    controller: RestrictedApplicationPurchaseController,
    applicationId: String,
    offer: MutableState<RestrictedApplicationOffer?>,
    accessRequestSent: MutableState<Boolean>,
    selectedMinutes: MutableIntState,
): () -> Unit = {
    loadRestrictedApplicationOffer(
        scope = scope,
        loading = loading,
        errorMessage = errorMessage,
        controller = controller,
        applicationId = applicationId,
        offer = offer,
        accessRequestSent = accessRequestSent,
        selectedMinutes = selectedMinutes,
    )
}
