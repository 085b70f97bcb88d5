/*
 * Sends the adult's chosen name and avatar for a pending family invitation to the server, then
 * either clears that pending invitation or stores an error message for the UI.
 */
package ru.fentaro.kids.agent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.FamilyInvitationAcceptance

internal suspend fun saveInvitedAdultProfile(
    pendingInvitationProfile: MutableState<FamilyInvitationAcceptance?>,
    api: DeviceApiClient,
    serverUrl: String,
    activeTokens: AdultAuthTokens,
    displayName: String,
    avatarKey: String,
    avatarColor: String,
    error: MutableState<String?>,
) {
    // A pending invitation must be set: a null value throws here, before any network call, and is
    // not turned into an error message.
    val acceptance = requireNotNull(pendingInvitationProfile.value)
    withContext(Dispatchers.IO) {
        runCatching {
            api.updateInvitedAdultProfile(
                serverUrl = serverUrl,
                accessToken = activeTokens.accessToken,
                familyId = acceptance.familyId,
                memberId = acceptance.memberId,
                displayName = displayName,
                avatarKey = avatarKey,
                avatarColor = avatarColor,
            )
        }
    }.onSuccess {
        // The result handlers run after withContext returns, so these state writes happen on the
        // caller's dispatcher; on failure the invitation stays pending for a retry.
        pendingInvitationProfile.value = null
    }.onFailure { cause ->
        error.value = cause.message ?: "Не удалось сохранить профиль."
    }
}
