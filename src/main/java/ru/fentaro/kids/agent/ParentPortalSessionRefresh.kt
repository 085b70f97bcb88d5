/*
 * Answers a WebView's native session-refresh call on the parent portal: matching requests are
 * checked, the adult session is refreshed through the store, and the new tokens are handed to a
 * callback and returned as JSON.
 */
package ru.fentaro.kids.agent

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import java.util.UUID

import org.json.JSONObject

import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceApiException
import ru.fentaro.kids.agent.persistence.AdultSessionStore

class ParentPortalSessionRefresh(
    private val serverUrl: String,
    private val store: AdultSessionStore,
    private val portalOwner: String?,
) {
    /**
     * Random per instance; a refresh request must carry this exact value in its
     * X-VremyaDel-Native-Refresh header.
     */
    val requestKey: String = UUID.randomUUID().toString()

    fun intercept(
        request: WebResourceRequest,
        onSessionUpdated: (AdultAuthTokens) -> Unit,
    ): WebResourceResponse? {
        // Returning null leaves every other path or origin to the WebView's normal loading.
        if (request.url.path != "/api/v1/auth/native-refresh" || !hasSameOrigin(request.url.toString(), serverUrl)) return null
        val requestValue = request.requestHeaders.entries.firstOrNull { (key) ->
            key.equals("X-VremyaDel-Native-Refresh", ignoreCase = true)
        }?.value
        val authorization = request.requestHeaders.entries.firstOrNull { (key) ->
            key.equals("Authorization", ignoreCase = true)
        }?.value?.removePrefix("Bearer ")?.takeIf(String::isNotBlank)
        // Only a non-main-frame POST with the matching key and a non-blank bearer token goes on to
        // refresh.
        if (request.method != "POST" || request.isForMainFrame || requestValue != requestKey || authorization == null) {
            return response(403, "Forbidden")
        }
        val owner = portalOwner ?: return response(403, "Forbidden")
        return try {
            val tokens = store.refresh(serverUrl, authorization, DeviceApiClient(), owner)
            onSessionUpdated(tokens)
            response(200, "OK", adultSessionJson(tokens))
        } catch (error: DeviceApiException) {
            // An API 401 passes through as 401; any other failure becomes 503.
            if (error.statusCode == 401) response(401, "Unauthorized") else response(503, "Service Unavailable")
        } catch (_: Exception) {
            response(503, "Service Unavailable")
        }
    }

    /**
     * The default body is an empty JSON object, and no-store keeps responses out of caches.
     */
    private fun response(
        status: Int,
        reason: String,
        body: String = JSONObject().toString(),
    ): WebResourceResponse = WebResourceResponse(
        "application/json",
        "UTF-8",
        status,
        reason,
        mapOf("Cache-Control" to "no-store"),
        body.byteInputStream(Charsets.UTF_8),
    )
}
