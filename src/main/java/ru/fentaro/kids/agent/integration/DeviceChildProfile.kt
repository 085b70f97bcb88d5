/*
 * Holds a child's display name and optional avatar and age-group values.
 */
package ru.fentaro.kids.agent.integration

data class DeviceChildProfile(
    val displayName: String,
    val avatarKey: String?,
    val avatarColor: String?,
    val ageGroup: String? = null,
)
