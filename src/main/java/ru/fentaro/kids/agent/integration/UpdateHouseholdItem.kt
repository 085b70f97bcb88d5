/*
 * Applies a child's change to a household row: a null title deletes it, otherwise renames it.
 */
package ru.fentaro.kids.agent.integration

internal fun updateHouseholdItem(
    api: DeviceApiClient,
    credentials: DeviceCredentials,
    row: HouseholdRow,
    updatedTitle: String?,
) {
    if (updatedTitle == null) {
        api.deleteHouseholdItem(credentials, row.id)
    } else {
        api.editHouseholdItem(credentials, row.id, updatedTitle)
    }
}
