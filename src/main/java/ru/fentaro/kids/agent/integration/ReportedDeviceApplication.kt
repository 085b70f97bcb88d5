/*
 * Describes one device application: its name, its system flag, and optional protection and
 * recommended-mode details with their reasons.
 */
package ru.fentaro.kids.agent.integration

data class ReportedDeviceApplication(
    val applicationId: String,
    val displayName: String,
    val isSystem: Boolean,
    val isProtected: Boolean = false,
    val protectionReason: String? = null,
    val recommendedMode: String? = null,
    val recommendationReason: String? = null
)
