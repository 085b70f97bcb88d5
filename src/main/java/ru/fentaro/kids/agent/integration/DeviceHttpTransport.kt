/*
 * Abstracts sending a DeviceHttpRequest and getting back a DeviceHttpResponse.
 */
package ru.fentaro.kids.agent.integration

interface DeviceHttpTransport {
    /**
     * The response is the return value itself, not delivered through a callback.
     */
    fun execute(request: DeviceHttpRequest): DeviceHttpResponse
}
