/*
 * Probes the server's liveness endpoint, reporting true only for an HTTP 200 answer.
 */
package ru.fentaro.kids.agent

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun isServerReachable(serverUrl: String): Boolean = withContext(Dispatchers.IO) {
    // Trimming trailing slashes keeps a base URL ending in '/' from producing a double slash
    // before the path.
    val connection = URL("${serverUrl.trimEnd('/')}/api/v1/health/live").openConnection() as HttpURLConnection
    try {
        connection.useCaches = false
        // Redirects are not followed, so a 3xx answer counts as unreachable.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 3_000
        connection.readTimeout = 3_000
        connection.responseCode == HttpURLConnection.HTTP_OK
    } catch (_: IOException) {
        false
    } finally {
        connection.disconnect()
    }
}
