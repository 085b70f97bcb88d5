/*
 * Drives the embedded parent portal WebView by tracking page loads, polling each page until it
 * reports the portal rendered, and then reporting readiness, loading and errors through the
 * State-wrapped callbacks. Links with the fentaro-kids scheme act as commands from the page and
 * reach those callbacks only after a trust check against the last committed portal URL. Every page
 * start bumps a generation counter so that readiness polls from a superseded load are dropped.
 * Navigation is allowed only within the allowed origin.
 */
package ru.fentaro.kids.agent

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.State

import ru.fentaro.kids.agent.integration.AdultAuthTokens

internal class ParentPortalWebViewClient(
    private val portalUrl: String,
    private val hasPairedChildProfile: Boolean,
    private val transitionCover: ParentPortalTransitionCover,
    private val currentOnReady: State<(String?) -> Unit>,
    private val currentNotificationsEnabled: State<Boolean>,
    private val currentNotificationsPermissionGranted: State<Boolean>,
    private val currentOnLoading: State<(Boolean) -> Unit>,
    private val currentOnError: State<(String?) -> Unit>,
    private val nativeRefresh: ParentPortalSessionRefresh,
    private val currentSessionUpdated: State<(AdultAuthTokens, Boolean) -> Unit>,
    private val onOpenChildSpace: () -> Unit,
    private val allowedOrigin: Uri,
    private val currentConnectAccountIdentity: State<(String) -> Unit>,
    private val currentTokens: State<AdultAuthTokens>,
    private val currentSwitchAdult: State<() -> Unit>,
    private val currentRequestChildUnpair: State<() -> Unit>,
    private val currentSetNotificationsEnabled: State<(Boolean) -> Unit>,
    private val currentShoppingCountChanged: State<(Int) -> Unit>,
    private val currentRouteChanged: State<(String) -> Unit>,
) : WebViewClient() {
    private var navigationGeneration = 0
    /**
     * Once this is true, later page starts show the transition cover instead of the full loading
     * state.
     */
    private var portalHasRendered = false
    /**
     * This is set when a same-origin page finishes and cleared when a page starts elsewhere, and
     * the command trust check reads it.
     */
    private var lastCommittedPortalUrl: String? = null

    // Polls the page until it reports the portal as rendered; stale navigations are ignored.
    private fun WebView.waitUntilPortalReady(generation: Int, attempt: Int = 0) {
        evaluateJavascript(parentPortalReadyCheckScript()) { value ->
            if (generation != navigationGeneration) return@evaluateJavascript
            // The script result arrives JSON-encoded, so only a boolean true result matches this
            // string.
            if (value == "true") {
                portalHasRendered = true
                currentOnReady.value.invoke(url)
                evaluateJavascript(
                    adultNativeSettingsScript(
                        currentNotificationsEnabled.value,
                        currentNotificationsPermissionGranted.value,
                        hasPairedChildProfile,
                    ),
                    null,
                )
                currentOnLoading.value.invoke(false)
                currentOnError.value.invoke(null)
                transitionCover.hide(this)
                // The ready frame is captured 60 ms later, and only if no newer navigation has
                // begun and the view has a nonzero size.
                postDelayed({
                    if (generation == navigationGeneration && width > 0 && height > 0) {
                        transitionCover.captureReadyFrame(this)
                    }
                }, 60)
            } else if (attempt < 200) {
                // The page is polled every 50 ms for up to 200 retries, roughly ten seconds plus
                // script time.
                postDelayed({ waitUntilPortalReady(generation, attempt + 1) }, 50)
            } else {
                // Once the retries run out, loading stops and the timeout message is shown.
                currentOnLoading.value.invoke(false)
                currentOnError.value.invoke("Семейное пространство загружается слишком долго. Попробуйте ещё раз.")
            }
        }
    }

    /**
     * The session refresh handler may answer requests itself. Tokens it refreshes are posted to
     * the UI thread with the flag true, unlike session-update commands from the page.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        nativeRefresh.intercept(request) { updated -> view.post { currentSessionUpdated.value.invoke(updated, true) } }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url
        // A fentaro-kids command that fails the trust check is swallowed with no effect, and
        // returning true stops the WebView from loading the custom-scheme URL.
        if (target.scheme == "fentaro-kids" && !isTrustedParentPortalCommand(
                request.isForMainFrame,
                lastCommittedPortalUrl,
                portalUrl,
                target.host,
            )
        ) return true
        if (target.scheme == "fentaro-kids" && target.host == "connect-identity") {
            // Only the yandex and vk providers are forwarded, and any other value is ignored.
            target.getQueryParameter("provider")
                ?.takeIf { it == "yandex" || it == "vk" }
                ?.let(currentConnectAccountIdentity.value)
            return true
        }
        if (target.scheme == "fentaro-kids" && target.host == "child") {
            onOpenChildSpace()
            return true
        }
        if (target.scheme == "fentaro-kids" && target.host == "focus-input") {
            view.requestFocus()
            // The soft keyboard is requested 80 ms after focus is requested rather than at once.
            view.postDelayed({
                val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as? InputMethodManager
                manager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }, 80)
            return true
        }
        if (target.scheme == "fentaro-kids" && target.host == "adult-switch") {
            val payload = target.getQueryParameter("payload")?.takeIf(String::isNotBlank)
            val requestedTokens = payload?.let(::parseAdultSessionJson)
            // When shouldRestoreAdultSession approves the payload against the current tokens, the
            // portal is bootstrapped again with the current tokens instead of switching adults.
            if (shouldRestoreAdultSession(currentTokens.value, requestedTokens)) {
                view.loadParentPortalBootstrap(portalUrl, currentTokens.value, nativeRefresh.requestKey)
            } else {
                currentSwitchAdult.value.invoke()
            }
            return true
        }
        if (target.scheme == "fentaro-kids" && target.host == "child-unpair") {
            currentRequestChildUnpair.value.invoke()
            return true
        }
        if (target.scheme == "fentaro-kids" && target.host == "notifications") {
            currentSetNotificationsEnabled.value.invoke(
                target.getQueryParameter("enabled") == "true",
            )
            return true
        }
        if (target.scheme == "fentaro-kids" && target.host == "session-update") {
            target.getQueryParameter("payload")
                ?.let(::parseAdultSessionJson)
                ?.let { currentSessionUpdated.value.invoke(it, false) }
            return true
        }
        if (target.scheme == "fentaro-kids" && target.host == "navigation-snapshot") {
            transitionCover.prepare(view)
            return true
        }
        if (target.scheme == "fentaro-kids" && target.host == "shopping-count") {
            // A missing or non-numeric count becomes 0, and negative values are clamped, so
            // count=-3 reports 0.
            currentShoppingCountChanged.value.invoke(
                target.getQueryParameter("count")?.toIntOrNull()?.coerceAtLeast(0) ?: 0,
            )
            return true
        }
        // This returns false, letting the WebView load the URL, only when scheme, host and port
        // all match allowedOrigin. For example, the same host on a different port is blocked.
        return target.scheme != allowedOrigin.scheme ||
            target.host != allowedOrigin.host ||
            target.port != allowedOrigin.port
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Leaving the portal origin forgets the committed URL, so commands are not trusted until a
        // portal page finishes again.
        if (!hasSameOrigin(url, portalUrl)) {
            lastCommittedPortalUrl = null
        }
        navigationGeneration += 1
        currentRouteChanged.value.invoke(url)
        if (!portalHasRendered) {
            currentOnLoading.value.invoke(true)
        } else {
            transitionCover.show(view)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        if (hasSameOrigin(url, portalUrl)) {
            lastCommittedPortalUrl = url
        }
        currentRouteChanged.value.invoke(url)
        // The session bridge script is injected on every finish, before readiness polling starts
        // for the current generation.
        view.evaluateJavascript(adultSessionBridgeScript(), null)
        view.waitUntilPortalReady(navigationGeneration)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Subresource failures are ignored, and only a main-frame error ends loading and shows the
        // connection message.
        if (request.isForMainFrame) {
            currentOnLoading.value.invoke(false)
            currentOnError.value.invoke(
                "Не удалось открыть семейное пространство. Проверьте подключение к серверу.",
            )
        }
    }
}
