/*
 * Sends a DeviceHttpRequest over HttpURLConnection and returns the status, the body text and the
 * policy revision header as a DeviceHttpResponse. Each call opens its own connection, applies
 * fixed timeouts and writes any body as UTF-8. The finally block always disconnects, even when
 * reading fails.
 */
package ru.fentaro.kids.agent.integration

import java.net.HttpURLConnection
import java.net.URL

/** Небольшой JSON-only транспорт. */
internal class UrlConnectionDeviceHttpTransport : DeviceHttpTransport {
    override fun execute(request: DeviceHttpRequest): DeviceHttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            connection.setRequestProperty("Accept", "application/json")
            // Caller headers are set after the default Accept, so a caller-supplied Accept
            // replaces it.
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            request.body?.let { body ->
                connection.doOutput = true
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body) }
            }

            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            // Non-2xx responses are read from the error stream, which can be null; the body then
            // becomes an empty string.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return DeviceHttpResponse(statusCode, body, connection.getHeaderField(POLICY_REVISION_HEADER))
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MILLIS = 10_000
        const val READ_TIMEOUT_MILLIS = 15_000
    }
}
