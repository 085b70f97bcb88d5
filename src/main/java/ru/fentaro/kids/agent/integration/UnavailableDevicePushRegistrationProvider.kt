/*
 * Push registration provider that always reports no registration id.
 */
package ru.fentaro.kids.agent.integration

object UnavailableDevicePushRegistrationProvider : DevicePushRegistrationProvider {
    override fun currentRegistrationId(): String? = null
}
