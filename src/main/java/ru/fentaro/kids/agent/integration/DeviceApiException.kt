/*
 * An API failure carrying an optional HTTP status and error code.
 */
package ru.fentaro.kids.agent.integration

class DeviceApiException(
    val statusCode: Int? = null,
    val errorCode: String? = null,
    message: String,
) : Exception(message)
