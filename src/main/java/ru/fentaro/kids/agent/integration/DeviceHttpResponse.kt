/*
 * Holds a status code, a body string and an optional policy revision that defaults to null.
 */
package ru.fentaro.kids.agent.integration

class DeviceHttpResponse(
    val statusCode: Int,
    val body: String,
    val policyRevision: String? = null,
)
