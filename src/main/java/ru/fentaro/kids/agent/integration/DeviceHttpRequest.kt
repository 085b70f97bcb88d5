/*
 * Describes an outgoing HTTP call; headers default to an empty map and the body to null.
 */
package ru.fentaro.kids.agent.integration

class DeviceHttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
)
