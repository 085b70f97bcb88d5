/*
 * Runs a purchase on the IO dispatcher; success calls onSessionReady, and failure shows an error
 * and, for some errors, reloads the offer first.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runRestrictedPurchase(
    controller: RestrictedApplicationPurchaseController,
    applicationId: String,
    durationSeconds: Int,
    onSessionReady: () -> Unit,
    offer: MutableState<RestrictedApplicationOffer?>,
    selectedMinutes: MutableIntState,
    errorMessage: MutableState<String?>,
    purchasing: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            startPurchaseAttempt(
                controller = controller,
                applicationId = applicationId,
                durationSeconds = durationSeconds,
            )
        }
    }.onSuccess {
        onSessionReady()
    }.onFailure { error ->
        val displayedError = restrictionPurchaseError(error)
        // If the reload fails, that failure is dropped, so the purchase error is still shown.
        if (restrictionPurchaseNeedsOfferRefresh(error)) {
            runCatching {
                withContext(Dispatchers.IO) {
                    loadRestrictedOffer(
                        controller = controller,
                        applicationId = applicationId,
                    )
                }
            }.onSuccess { refreshedOffer ->
                offer.value = refreshedOffer
                // Keeps the current minutes when the refreshed offer has no open session; for
                // example, a null openSession leaves 30 selected as 30.
                selectedMinutes.intValue = refreshedOffer.openSession
                    ?.let(::restrictedApplicationSessionMinutes)
                    ?: selectedMinutes.intValue
            }
        }
        // This is set after any refresh, so the message appears together with the reloaded offer.
        errorMessage.value = displayedError
    }.also {
        // also runs on both outcomes, so the purchasing flag is cleared once the attempt ends
        // either way.
        purchasing.value = false
    }
}
