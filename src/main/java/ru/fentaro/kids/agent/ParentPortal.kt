/*
 * The parent portal on the adult side: the family server's /parent pages in a WebView under the
 * tabs of AdultPortalSection, driven by ParentPortalWebViewClient. The portal is opened through a
 * bootstrap page on the portal's origin that hands it the adult session and the native refresh
 * key; the helpers here are the scripts and the session and origin rules the client relies on.
 */
package ru.fentaro.kids.agent

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.persistence.AdultSessionStore
import ru.fentaro.kids.agent.persistence.adultSessionOwner

/** Command hosts the portal may send as fentaro-kids:// links. */
private val parentPortalCommands = setOf(
    "connect-identity",
    "child",
    "focus-input",
    "adult-switch",
    "child-unpair",
    "notifications",
    "session-update",
    "navigation-snapshot",
    "shopping-count",
)

/**
 * A command is trusted only from the main frame of a page that finished loading on the portal's
 * own origin, and only when it names a command the app knows.
 */
internal fun isTrustedParentPortalCommand(
    isForMainFrame: Boolean,
    lastCommittedPortalUrl: String?,
    portalUrl: String,
    commandHost: String?,
): Boolean =
    isForMainFrame &&
        lastCommittedPortalUrl != null &&
        hasSameOrigin(lastCommittedPortalUrl, portalUrl) &&
        commandHost in parentPortalCommands

/** Same scheme, host and port (the scheme's default port when none is written). */
internal fun hasSameOrigin(url: String, other: String): Boolean {
    fun origin(value: String): Triple<String, String, Int>? {
        val uri = Uri.parse(value)
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase()?.takeIf(String::isNotEmpty) ?: return null
        val port = uri.port.takeIf { it != -1 } ?: when (scheme) {
            "http" -> 80
            "https" -> 443
            else -> -1
        }
        return Triple(scheme, host, port)
    }
    val first = origin(url) ?: return false
    return first == origin(other)
}

/** The session as the portal keeps it: the server's own token field names. */
internal fun adultSessionJson(tokens: AdultAuthTokens): String =
    JSONObject()
        .put("access_token", tokens.accessToken)
        .put("refresh_token", tokens.refreshToken)
        .put("expires_in", tokens.expiresIn)
        .toString()

/** A session the portal hands over, or null when it is not one. */
internal fun parseAdultSessionJson(payload: String): AdultAuthTokens? =
    runCatching {
        val json = JSONObject(payload)
        AdultAuthTokens(
            accessToken = json.getString("access_token").takeIf(String::isNotBlank)!!,
            refreshToken = json.getString("refresh_token").takeIf(String::isNotBlank)!!,
            expiresIn = json.getInt("expires_in"),
        )
    }.getOrNull()

/**
 * A switch request naming the adult already signed in here only needs the portal restored with
 * this phone's session; any other (or none) switches the adult.
 */
internal fun shouldRestoreAdultSession(current: AdultAuthTokens, requested: AdultAuthTokens?): Boolean {
    val owner = adultSessionOwner(current) ?: return false
    return requested != null && adultSessionOwner(requested) == owner
}

/** True once the portal page has marked itself rendered. */
internal fun parentPortalReadyCheckScript(): String =
    "(function(){return document.readyState==='complete'&&!!document.querySelector('[data-portal-ready]');})()"

/** Tells the page the phone's notification settings and whether a child profile is paired here. */
internal fun adultNativeSettingsScript(
    notificationsEnabled: Boolean,
    notificationsPermissionGranted: Boolean,
    hasPairedChildProfile: Boolean,
): String {
    val settings = JSONObject()
        .put("notificationsEnabled", notificationsEnabled)
        .put("notificationsPermissionGranted", notificationsPermissionGranted)
        .put("hasPairedChildProfile", hasPairedChildProfile)
    return "window.fentaroNativeSettings=$settings;" +
        "window.dispatchEvent(new CustomEvent('fentaro-native-settings',{detail:window.fentaroNativeSettings}));"
}

/**
 * Gives the page window.fentaroNativeRefresh(): a POST to native-refresh with the key and the
 * session the bootstrap left in sessionStorage, which the app answers itself; the new session is
 * kept for the next call.
 */
internal fun adultSessionBridgeScript(): String =
    """
    (function(){
      if (window.fentaroNativeRefresh) return;
      window.fentaroNativeRefresh = function(){
        var session = JSON.parse(sessionStorage.getItem('$SESSION_KEY') || '{}');
        return fetch('/api/v1/auth/native-refresh', {
          method: 'POST',
          headers: {
            'X-VremyaDel-Native-Refresh': sessionStorage.getItem('$REFRESH_KEY') || '',
            'Authorization': 'Bearer ' + (session.access_token || ''),
          },
        }).then(function(response){
          if (!response.ok) throw new Error('native refresh ' + response.status);
          return response.json();
        }).then(function(updated){
          sessionStorage.setItem('$SESSION_KEY', JSON.stringify(updated));
          return updated;
        });
      };
    })();
    """.trimIndent()

/**
 * Loads a page on the portal's origin that stores the session and the native refresh key in the
 * origin's sessionStorage and then replaces itself with [startUrl]. The page stands at the origin's
 * root: at [startUrl] itself, a replace that differs only by its fragment would load nothing.
 */
internal fun WebView.loadParentPortalBootstrap(startUrl: String, tokens: AdultAuthTokens, nativeRefreshKey: String) {
    val script = "sessionStorage.setItem('$SESSION_KEY',${JSONObject.quote(adultSessionJson(tokens))});" +
        "sessionStorage.setItem('$REFRESH_KEY',${JSONObject.quote(nativeRefreshKey)});" +
        "location.replace(${JSONObject.quote(startUrl)});"
    val origin = Uri.parse(startUrl).let { "${it.scheme}://${it.encodedAuthority}/" }
    loadDataWithBaseURL(origin, "<!doctype html><script>$script</script>", "text/html", "UTF-8", null)
}

private const val SESSION_KEY = "fentaro.adultSession"
private const val REFRESH_KEY = "fentaro.nativeRefreshKey"

/**
 * Hides a navigation between portal pages behind the last rendered frame: the frame is taken when
 * a page is ready (or when the page says it is about to navigate) and laid over the WebView until
 * the next page is ready.
 */
internal class ParentPortalTransitionCover {
    private var frame: Bitmap? = null

    fun prepare(view: WebView) {
        capture(view)
    }

    fun show(view: WebView) {
        view.foreground = frame?.let { BitmapDrawable(view.resources, it) }
    }

    fun hide(view: WebView) {
        view.foreground = null
    }

    fun captureReadyFrame(view: WebView) {
        capture(view)
    }

    private fun capture(view: WebView) {
        if (view.width <= 0 || view.height <= 0) return
        frame = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            .also { bitmap -> view.draw(Canvas(bitmap)) }
    }
}

/**
 * The portal with its tabs. A parent-notification path opens once in place of the first tab.
 * Tokens refreshed by the portal replace the screen's; page-sent sessions are saved first.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun ParentPortalScreen(
    serverUrl: String,
    tokens: MutableState<AdultAuthTokens?>,
    signedIn: AdultAuthTokens,
    sessionStore: AdultSessionStore,
    restorationError: MutableState<String?>,
    hasPairedChildProfile: Boolean,
    parentNotificationUrl: String?,
    onConsumeParentNotification: () -> Unit,
    notificationsEnabled: Boolean,
    notificationsPermissionGranted: Boolean,
    onSetNotificationsEnabled: (Boolean) -> Unit,
    onOpenChildSpace: () -> Unit,
    onSwitchAdult: () -> Unit,
    onRequestChildUnpair: () -> Unit,
    onConnectAccountIdentity: (String) -> Unit,
    webView: MutableState<WebView?>,
) {
    val base = serverUrl.trimEnd('/')
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val route = remember { mutableStateOf("") }
    val shoppingCount = remember { mutableStateOf(0) }
    val confirmChild = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // One for the WebView's life: its client keeps the first, so a new key would never be honoured.
    val refresh = remember { ParentPortalSessionRefresh(serverUrl, sessionStore, adultSessionOwner(signedIn)) }
    val currentOnReady = rememberUpdatedState<(String?) -> Unit> { loading.value = false }
    val currentNotificationsEnabled = rememberUpdatedState(notificationsEnabled)
    val currentPermission = rememberUpdatedState(notificationsPermissionGranted)
    val currentOnLoading = rememberUpdatedState<(Boolean) -> Unit> { loading.value = it }
    val currentOnError = rememberUpdatedState<(String?) -> Unit> { error.value = it }
    val currentSessionUpdated = rememberUpdatedState<(AdultAuthTokens, Boolean) -> Unit> { updated, fromNativeRefresh ->
        // The native refresh went through the store, which saved the tokens already.
        if (fromNativeRefresh) {
            tokens.value = updated
        } else {
            scope.launch { persistAuthenticatedTokens(sessionStore, serverUrl, updated, tokens, restorationError) }
        }
    }
    val currentConnect = rememberUpdatedState(onConnectAccountIdentity)
    val currentTokens = rememberUpdatedState(signedIn)
    val currentSwitchAdult = rememberUpdatedState(onSwitchAdult)
    val currentUnpair = rememberUpdatedState(onRequestChildUnpair)
    val currentSetNotifications = rememberUpdatedState(onSetNotificationsEnabled)
    val currentShopping = rememberUpdatedState<(Int) -> Unit> { shoppingCount.value = it }
    val currentRoute = rememberUpdatedState<(String) -> Unit> { route.value = it }
    // A notification's page present at the start is the portal's first page.
    val startedWithNotification = remember { mutableStateOf(parentNotificationUrl != null) }
    val startUrl = remember { base + (parentNotificationUrl ?: AdultPortalSection.TODAY.relativeUrl) }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = ParentPortalWebViewClient(
                            portalUrl = startUrl,
                            hasPairedChildProfile = hasPairedChildProfile,
                            transitionCover = ParentPortalTransitionCover(),
                            currentOnReady = currentOnReady,
                            currentNotificationsEnabled = currentNotificationsEnabled,
                            currentNotificationsPermissionGranted = currentPermission,
                            currentOnLoading = currentOnLoading,
                            currentOnError = currentOnError,
                            nativeRefresh = refresh,
                            currentSessionUpdated = currentSessionUpdated,
                            onOpenChildSpace = { confirmChild.value = true },
                            allowedOrigin = Uri.parse(base),
                            currentConnectAccountIdentity = currentConnect,
                            currentTokens = currentTokens,
                            currentSwitchAdult = currentSwitchAdult,
                            currentRequestChildUnpair = currentUnpair,
                            currentSetNotificationsEnabled = currentSetNotifications,
                            currentShoppingCountChanged = currentShopping,
                            currentRouteChanged = currentRoute,
                        )
                        loadParentPortalBootstrap(startUrl, signedIn, refresh.requestKey)
                        webView.value = this
                    }
                },
            )
            if (loading.value && error.value == null) {
                // A still text, not a spinner: the portal's own page shows its progress.
                Text("Открываем семейное пространство…", Modifier.align(Alignment.Center), color = AdultMint)
            }
            error.value?.let { message ->
                Column(Modifier.align(Alignment.Center).padding(24.dp)) {
                    Text(message, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                    Button(onClick = {
                        error.value = null
                        loading.value = true
                        webView.value?.loadParentPortalBootstrap(startUrl, currentTokens.value, refresh.requestKey)
                    }, content = tryAgainButton)
                }
            }
        }
        NavigationBar {
            AdultPortalSection.entries.forEach { section ->
                val sectionUrl = base + section.relativeUrl
                NavigationBarItem(
                    selected = route.value == sectionUrl,
                    onClick = { webView.value?.loadUrl(sectionUrl) },
                    icon = {},
                    label = {
                        // At 360 dp each of the five tabs is about 65 dp wide: one line, the count beside
                        // it, which may reach into the gap between tabs rather than squeeze the label.
                        Row(
                            Modifier.wrapContentWidth(unbounded = true),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(section.title, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                            if (section == AdultPortalSection.SHOPPING && shoppingCount.value > 0) {
                                Badge { Text("${shoppingCount.value}") }
                            }
                        }
                    },
                )
            }
        }
    }

    // Each notification's page opens once, and the notification is consumed.
    LaunchedEffect(parentNotificationUrl) {
        val path = parentNotificationUrl ?: return@LaunchedEffect
        onConsumeParentNotification()
        if (startedWithNotification.value) {
            startedWithNotification.value = false
        } else {
            webView.value?.loadUrl(base + path)
        }
    }

    if (confirmChild.value) {
        AlertDialog(
            onDismissRequest = { confirmChild.value = false },
            text = { Text("Открыть на этом телефоне детский профиль?") },
            confirmButton = {
                Button(onClick = {
                    confirmChild.value = false
                    onOpenChildSpace()
                }, content = yesOpenProfileButton)
            },
            dismissButton = { TextButton(onClick = { confirmChild.value = false }, content = cancelTextButton) },
        )
    }
}
