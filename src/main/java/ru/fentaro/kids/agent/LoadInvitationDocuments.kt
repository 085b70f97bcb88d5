/*
 * Fetches the family invitation legal documents for a server through the API client, as a plain
 * non-suspending call.
 */
package ru.fentaro.kids.agent

import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.InvitationLegalDocuments

internal fun loadInvitationDocuments(
    api: DeviceApiClient,
    serverUrl: String,
): InvitationLegalDocuments = api.familyInvitationDocuments(serverUrl)
