/*
 * Immutable household-list entry with edit and cart flags and its authoring child profile.
 */
package ru.fentaro.kids.agent.integration

data class HouseholdRow(
    val id: String,
    val canEdit: Boolean,
    val kind: String,
    val title: String,
    val detail: String,
    val inCart: Boolean,
    val author: DeviceChildProfile,
)
