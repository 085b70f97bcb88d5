/*
 * The parent portal through MainActivity after sign-in: the bootstrap that opens the server's
 * portal page, each fentaro-kids:// command the page sends reaching what it names (unpairing this
 * phone's child and linking a VK or Yandex ID through the SDK stand-ins among them), the adult's
 * push subscription, the prompt for notifications, the tab bar at a common phone width, a parent
 * notification's page opened once, and the trust and session rules the portal client rests on.
 */
package ru.fentaro.kids.agent

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.ParentNotificationLaunchRelay
import ru.fentaro.kids.agent.persistence.AdultNotificationPreferenceStore
import ru.fentaro.kids.agent.persistence.AdultPushReceiptStore
import ru.fentaro.kids.agent.persistence.AdultSessionStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore

@RunWith(RobolectricTestRunner::class)
class ParentPortalTest {
    @get:Rule
    val host = AppHost()

    /** The adult signed in on this phone, which grants notifications unless told otherwise. */
    private fun signIn(notificationsGranted: Boolean = true): AdultAuthTokens {
        // Granting POST_NOTIFICATIONS before launch lets the signed-in shell subscribe this phone
        // for push at once; passing false leaves the permission ungranted, so the portal asks for
        // it.
        if (notificationsGranted) shadowOf(host.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val api = DeviceApiClient()
        api.requestAdultLoginCode(host.server.url, EMAIL)
        val tokens = api.verifyAdultLoginCode(host.server.url, EMAIL, host.printed("Код входа").substringAfterLast(' '))
        // Saving the tokens under the server url and choosing ADULT mode before any launch is what
        // makes MainActivity open the portal instead of the login screen.
        AdultSessionStore(host.context).save(host.server.url, tokens)
        AppModeStore(host.context).save(AppMode.ADULT)
        return tokens
    }

    /**
     * "Календарь" is a portal tab, so waiting for it means the signed-in shell is up; intent is an
     * optional launch intent, such as the parent notification's.
     */
    private fun portal(intent: Intent? = null): ComposeScreen =
        host.launch(intent).apply { waitFor("Календарь") }

    /**
     * checkNotNull fails the test when the window holds no WebView.
     */
    private fun ComposeScreen.webView(): WebView = checkNotNull(find(activity.window.decorView))

    /**
     * Depth-first search of the view tree that returns the first WebView found; leaves that are
     * not WebViews give null, and a group gives the first match among its children.
     */
    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** The page at [pageUrl] finished and rendered, then sent [command]. */
    private fun ComposeScreen.send(command: String, pageUrl: String = "${host.server.url}/parent/", mainFrame: Boolean = true): Boolean {
        val view = webView()
        val client = shadowOf(view).webViewClient
        // Start and finish with pageUrl record which page is loaded; the client judges a command's
        // origin by that page, so a pageUrl on another origin makes the same command untrusted.
        client.onPageStarted(view, pageUrl, null)
        client.onPageFinished(view, pageUrl)
        // Answers the script the client evaluated last with "true", as the page does when it
        // reports it has rendered.
        shadowOf(view).lastEvaluatedJavascriptCallback?.onReceiveValue("true")
        return client.shouldOverrideUrlLoading(view, request("fentaro-kids://$command", mainFrame)).also { settle() }
    }

    /** A GET, or with [headers] a POST such as the page's native refresh. */
    private fun request(url: String, mainFrame: Boolean, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        // Any headers make the request a POST, and no headers make it a GET; hasGesture is always
        // true and isRedirect always false.
        override fun getMethod() = if (headers.isEmpty()) "GET" else "POST"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun signedInAdultSeesThePortalAndItsCommandsReachTheShell() {
        val tokens = signIn()
        val screen = portal()
        // The bootstrap is loaded as data with the server's root as base URL; its script replaces
        // the location with the JSON-quoted /parent/#overview address and carries the access
        // token.
        val bootstrap = shadowOf(screen.webView()).lastLoadDataWithBaseURL
        assertEquals("${host.server.url}/", bootstrap.baseUrl)
        assertTrue("location.replace(${JSONObject.quote("${host.server.url}/parent/#overview")})" in bootstrap.data)
        assertTrue(tokens.accessToken in bootstrap.data)

        // Notifications are allowed: the sign-in subscribed this phone's push id and kept the receipt.
        val receipts = AdultPushReceiptStore(host.context)
        // The push subscription is made asynchronously after launch, so the test polls until its
        // receipt is stored.
        screen.waitUntil { receipts.load() != null }
        val pushId = host.printed("Взрослый adult-anna: push-подписка ${receipts.load()!!.subscriptionId} для ").substringAfterLast(' ')

        screen.send("shopping-count?count=3")
        assertTrue(screen.shows("3"))
        screen.send("notifications?enabled=false")
        assertFalse(AdultNotificationPreferenceStore(host.context).isEnabled())
        screen.waitUntil { receipts.load() == null }
        host.printed("Взрослый adult-anna: push-подписка для $pushId снята")
        val updated = tokens.copy(accessToken = "page-access")
        // The page sends the tokens as URL-encoded JSON in adultSessionJson's format; here only
        // the access token differs, and the stored session must end up equal to what was sent.
        screen.send("session-update?payload=" + Uri.encode(adultSessionJson(updated)))
        screen.waitUntil { AdultSessionStore(host.context).load(host.server.url).session?.tokens == updated }

        // The child space is offered in a confirmation dialog (its own window).
        screen.send("child")
        // The confirmation is a dialog with its own window, so it is found through ShadowDialog;
        // confirming switches the stored mode to CHILD.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        screen.click("Да, открыть профиль")
        assertEquals(AppMode.CHILD, AppModeStore(host.context).load())
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    fun tabLabelsStayWholeOnOneLineWithTheShoppingCountBesideIt() {
        signIn()
        val screen = portal()
        screen.send("shopping-count?count=12")
        // merged = false keeps each Text node separate; nodes are keyed by their joined text, so
        // two nodes with the same text keep only the last.
        val texts = screen.nodes(merged = false).associateBy { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        // getValue fails if any section title or the count "12" is not its own text node.
        val labels = (AdultPortalSection.entries.map { it.title } + "12").map { texts.getValue(it) }
        labels.forEach { label ->
            val layout = mutableListOf<TextLayoutResult>().also { label.config[SemanticsActions.GetTextLayoutResult].action!!(it) }
            assertEquals(1, layout.single().lineCount)
        }
        // Left to right, none over the next: the count sits after "Покупки", before "Ещё".
        val leftToRight = labels.sortedBy { it.boundsInRoot.left }
        // Sorted by left edge, each label must end at or before the next one starts, so no two
        // overlap.
        leftToRight.zipWithNext { left, right -> assertTrue(left.boundsInRoot.right <= right.boundsInRoot.left) }
        assertEquals(listOf("Покупки", "12", "Ещё"), leftToRight.takeLast(3).map { it.config[SemanticsProperties.Text].joinToString() })
    }

    @Test
    fun pageRefreshesTheSessionThroughTheAppWithItsKeyAlsoAfterARetry() {
        val tokens = signIn()
        val screen = portal()
        val view = screen.webView()
        val client = shadowOf(view).webViewClient
        // Reads the key afresh on each call from the latest bootstrap data, since a retry loads
        // the data again; the regex takes the text after nativeRefreshKey'," up to the next double
        // quote.
        val key = { Regex("nativeRefreshKey',\"([^\"]+)").find(shadowOf(view).lastLoadDataWithBaseURL.data)!!.groupValues[1] }
        val refresh = { requestKey: String, accessToken: String ->
            val headers = mapOf("X-VremyaDel-Native-Refresh" to requestKey, "Authorization" to "Bearer $accessToken")
            client.shouldInterceptRequest(view, request("${host.server.url}/api/v1/auth/native-refresh", false, headers))!!.statusCode
        }
        // A wrong key gets 403 even with a valid token; the right key gets 200 and replaces the
        // stored tokens.
        assertEquals(403, refresh("another-key", tokens.accessToken))
        assertEquals(200, refresh(key(), tokens.accessToken))
        val refreshed = AdultSessionStore(host.context).load(host.server.url).session!!.tokens
        assertFalse(refreshed == tokens)

        // A failed load and its retry write the key into the page again; it still works.
        client.onReceivedError(view, request("${host.server.url}/parent/", true), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "offline"
        })
        screen.settle()
        screen.click("Попробовать снова")
        // After the retry, the refresh must use the refreshed access token, because the first
        // refresh replaced the one from sign-in.
        assertEquals(200, refresh(key(), refreshed.accessToken))
    }

    @Test
    fun adultSwitchSignsOutToTheLogin() {
        val tokens = signIn()
        val screen = portal()
        screen.send("adult-switch")
        screen.waitFor("Электронная почта")
        // The local session is gone at once, but the server-side logout happens asynchronously, so
        // the next line polls until the old refresh token is refused.
        assertNull(AdultSessionStore(host.context).load(host.server.url).session)
        // The session ends at the server too: its refresh token is refused.
        screen.waitUntil { runCatching { DeviceApiClient().refreshAdultSession(host.server.url, tokens.refreshToken) }.isFailure }
    }

    @Test
    fun connectIdentityLinksVkAndYandexToTheSignedInAdultAndReloadsThePortal() {
        signIn()
        val screen = portal()
        screen.send("connect-identity?provider=vk")
        screen.answerConsent(allow = true)
        // reloadInvocations counts every reload since launch, so it is 1 after the VK link and 2
        // after the Yandex one.
        screen.waitUntil { shadowOf(screen.webView()).reloadInvocations == 1 }
        assertEquals("Вход vk:1001 связан со взрослым adult-anna", host.printed("связан"))

        screen.send("connect-identity?provider=yandex")
        screen.answerYandex(allow = true)
        screen.waitUntil { shadowOf(screen.webView()).reloadInvocations == 2 }
        assertEquals("Вход yandex:anna.yandex связан со взрослым adult-anna", host.printed("связан"))
    }

    @Test
    fun commandsFromAnotherOriginOrASubFrameDoNothing() {
        signIn()
        val screen = portal()
        // Both calls return true: the client consumes the navigation from a page on another origin
        // or from a sub-frame, yet acts on neither, because the preference stays enabled.
        assertTrue(screen.send("notifications?enabled=false", pageUrl = "https://evil.example/parent/"))
        assertTrue(screen.send("notifications?enabled=false", mainFrame = false))
        assertTrue(AdultNotificationPreferenceStore(host.context).isEnabled())
        // Navigation off the server's origin is refused, its own pages load.
        val client = shadowOf(screen.webView()).webViewClient
        // true blocks the navigation to a page off the server's origin; false lets the WebView
        // load the server's own page.
        assertTrue(client.shouldOverrideUrlLoading(screen.webView(), request("https://evil.example/", true)))
        assertFalse(client.shouldOverrideUrlLoading(screen.webView(), request("${host.server.url}/parent/more/", true)))
    }

    @Test
    fun parentNotificationOpensItsPageOnce() {
        signIn()
        // The relay holds the page's path before the activity starts, and the
        // OPEN_PARENT_NOTIFICATION launch makes the bootstrap aim at that path on the server's
        // url.
        ParentNotificationLaunchRelay.offer("/parent/?notifications=open")
        val open = Intent("ru.fentaro.kids.agent.action.OPEN_PARENT_NOTIFICATION")
        val screen = portal(open)
        assertTrue(JSONObject.quote("${host.server.url}/parent/?notifications=open") in shadowOf(screen.webView()).lastLoadDataWithBaseURL.data)

        ParentNotificationLaunchRelay.offer("/parent/shopping/")
        // While the portal is already running, a new intent loads the offered page directly with
        // loadUrl instead of writing a new bootstrap.
        screen.controller.newIntent(open)
        screen.settle()
        assertEquals("${host.server.url}/parent/shopping/", shadowOf(screen.webView()).lastLoadedUrl)
    }

    @Test
    fun adultIsAskedOnceToAllowNotifications() {
        signIn(notificationsGranted = false)
        val screen = portal()
        screen.waitFor("Разрешить уведомления?")
        screen.click("Разрешить")
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.toList())
        // A second launch of the portal must not show the prompt again.
        assertFalse(portal().shows("Разрешить уведомления?"))
    }

    /** This phone paired as Misha's with the code the stand-in printed. */
    private fun pairChild(store: DeviceCredentialStore): DeviceCredentials {
        // The digits after the last colon, e.g. "123 456" gives "123456".
        val code = host.printed("Код привязки для Миша").substringAfterLast(':').filter(Char::isDigit)
        // store.save must report success; otherwise the test fails before any portal step.
        return DeviceApiClient().claimDevice(host.server.url, code, store.installationId(), "Pixel", "0.2.4")
            .also { assertTrue(store.save(it)) }
    }

    @Test
    fun childUnpairRevokesTheDeviceAndErasesItFromThisPhone() {
        val store = DeviceCredentialStore(host.context)
        val child = pairChild(store)
        signIn()
        val screen = portal()
        screen.send("child-unpair")
        screen.click("Отключить")
        // The stand-in prints the erasure before it answers, and the phone drops the proof after.
        screen.waitUntil { runCatching { host.printed("Устройство ${child.deviceId} стёрто") }.isSuccess && store.pendingErasures().isEmpty() }
        host.printed("Устройство ${child.deviceId} отвязано взрослым")
        assertNull(store.load().credentials)
    }

    @Test
    fun childUnpairCancelledOrRefusedKeepsThisPhonesChild() {
        val store = DeviceCredentialStore(host.context)
        val child = pairChild(store)
        val tokens = signIn()
        val screen = portal()
        screen.send("child-unpair")
        // Cancelling the dialog leaves this phone's credentials untouched.
        screen.click("Отмена")
        assertEquals(child.deviceId, store.load().credentials?.deviceId)

        // The session ended elsewhere: the server refuses, and its reason stays in the dialog.
        DeviceApiClient().logoutAdultSession(host.server.url, tokens.refreshToken)
        screen.send("child-unpair")
        screen.click("Отключить")
        screen.waitFor("Войдите снова")
        assertEquals(child.deviceId, store.load().credentials?.deviceId)
    }

    @Test
    fun originsAndSessionPayloads() {
        // Origins match with the host in any case and with :443 written out on https; a different
        // scheme or port breaks the match, and unparseable text never matches itself.
        assertTrue(hasSameOrigin("https://a.example/parent/", "https://A.example:443/x"))
        assertFalse(hasSameOrigin("https://a.example/", "http://a.example/"))
        assertFalse(hasSameOrigin("http://127.0.0.1:8080/", "http://127.0.0.1:8081/"))
        assertFalse(hasSameOrigin("not a url", "not a url"))
        // With a null page url the command is refused, and so is an unknown command name; a known
        // command from any page on the portal's origin, such as /more/, is trusted.
        assertFalse(isTrustedParentPortalCommand(true, null, "https://a.example/parent/", "child"))
        assertFalse(isTrustedParentPortalCommand(true, "https://a.example/", "https://a.example/parent/", "unknown"))
        assertTrue(isTrustedParentPortalCommand(true, "https://a.example/more/", "https://a.example/parent/", "child"))
        val tokens = AdultAuthTokens("a", "r", 900)
        // The JSON survives a round trip; an empty access token or malformed JSON parses to null.
        assertEquals(tokens, parseAdultSessionJson(adultSessionJson(tokens)))
        assertNull(parseAdultSessionJson("""{"access_token":"","refresh_token":"r","expires_in":1}"""))
        assertNull(parseAdultSessionJson("{"))
    }

    private companion object {
        const val EMAIL = "anna@example.org"
    }
}
