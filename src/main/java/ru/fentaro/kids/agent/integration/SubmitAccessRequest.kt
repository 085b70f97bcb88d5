/*
 * Sends an access request for one application on the IO dispatcher and reports the result through
 * Compose state: a sent flag on success, or an error message on failure.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitAccessRequest(
    controller: RestrictedApplicationPurchaseController,
    applicationId: String,
    accessRequestSent: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    requestingAccess: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) { controller.requestApplicationAccess(applicationId) }
    }.onSuccess {
        accessRequestSent.value = true
    }.onFailure {
        errorMessage.value = childRequestSubmissionErrorMessage(it)
    }
    // Reset after both success and failure, so the in-progress flag is cleared whichever way the
    // request ended.
    requestingAccess.value = false
}
