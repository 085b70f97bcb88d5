/*
 * Describes one installed app; protection and recommendation fields default to null when not
 * supplied.
 */
package ru.fentaro.kids.agent.platform.applications

data class InstalledApplicationItem(
    val packageName: String,
    val label: String,
    val isSystemApplication: Boolean,
    val protectionReason: String? = null,
    val recommendedMode: String? = null,
    val recommendationReason: String? = null,
)
