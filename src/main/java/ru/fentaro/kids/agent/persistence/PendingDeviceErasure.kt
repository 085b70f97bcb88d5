/*
 * Bundles the key, server URL and token recorded for a pending device erasure.
 */
package ru.fentaro.kids.agent.persistence

internal class PendingDeviceErasure(
    val key: String,
    val serverUrl: String,
    val token: String,
)
