/*
 * Describes one push subscription by its id, provider name and enabled flag.
 */
package ru.fentaro.kids.agent.integration

data class DevicePushSubscriptionStatus(
    val id: String,
    val provider: String,
    val enabled: Boolean,
)
