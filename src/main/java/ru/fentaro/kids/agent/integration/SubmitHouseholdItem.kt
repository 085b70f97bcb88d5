/*
 * Sends a new household item to the API, tagged with the tab's kind and keyed by the current draft
 * id.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.MutableState

internal fun submitHouseholdItem(
    api: DeviceApiClient,
    credentials: DeviceCredentials,
    tab: ChildHouseholdTab,
    title: String,
    draftId: MutableState<String>,
) {
    api.addHouseholdItem(
        credentials,
        draftId.value,
        tab.kind,
        title,
    )
}
