/*
 * Supplies the current push registration id synchronously, as a plain string.
 */
package ru.fentaro.kids.agent.integration

interface DevicePushRegistrationProvider {
    fun currentRegistrationId(): String?
}
