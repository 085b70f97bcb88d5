/*
 * Holds a device profile's identity, family membership, display details and role.
 */
package ru.fentaro.kids.agent.integration

data class DevProfile(
    val id: String,
    val familyId: String,
    val familyName: String,
    val kind: String,
    val displayName: String,
    val avatarKey: String?,
    val avatarColor: String?,
    val role: String,
)
