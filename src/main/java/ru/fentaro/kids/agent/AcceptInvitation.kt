/*
 * Accepts a family invitation by token, passing the selected agreement id, which may be null and
 * is read once from Compose state at call time.
 */
package ru.fentaro.kids.agent

import androidx.compose.runtime.MutableState
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.FamilyInvitationAcceptance

internal fun acceptInvitation(
    api: DeviceApiClient,
    serverUrl: String,
    invitationToken: String,
    invitationAgreementId: MutableState<String?>,
): FamilyInvitationAcceptance = api.acceptFamilyInvitation(
    serverUrl,
    invitationToken,
    invitationAgreementId.value,
)
