/*
 * The app shell that MainActivity shows once loadAppBootstrapState has read the stored mode and
 * device credentials. FentaRoKidsApp supplies the outer Material theme and picks the screen: with
 * no mode stored, the choice between the adult side and pairing this phone as a child's, kept
 * through AppModeStore; on the adult side, the server check, the saved session restored and
 * refreshed, and otherwise the sign-in (e-mail code, VK ID, Yandex ID, browser, dev profiles when
 * enabled), then the portal with the notification prompt, the adult's push subscription and the
 * unpairing of this phone's child; on the child side, the child's part. An invitation link shows the
 * invitation (FamilyInvitationScreen) first. Every sign-in saves its tokens before they are published.
 */
package ru.fentaro.kids.agent

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import android.webkit.WebView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.integration.AdultAuthTokens
import ru.fentaro.kids.agent.integration.AndroidBrowserLogin
import ru.fentaro.kids.agent.integration.DevProfile
import ru.fentaro.kids.agent.integration.DeviceApiClient
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.FirebaseDevicePushRegistrationProvider
import ru.fentaro.kids.agent.integration.NotificationPermissionManager
import ru.fentaro.kids.agent.persistence.AdultPushReceiptStore
import ru.fentaro.kids.agent.persistence.AdultNotificationPreferenceStore
import ru.fentaro.kids.agent.integration.ScheduleReminderScheduler
import ru.fentaro.kids.agent.persistence.AdultSessionStore
import ru.fentaro.kids.agent.persistence.DevAdultProfileStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager

/** Dark ink: text on light surfaces and on the mint of a selected choice. */
internal val ShellInk = Color(0xFF14213D)

/** Deep green of the sign-in card's text, buttons and spinner. */
internal val LoginInk = Color(0xFF173B35)

/** Secondary text on the sign-in card. */
internal val LoginMuted = Color(0xFF637C76)

/** Light mint of selected and primary choices on the dark adult background. */
internal val AdultMint = Color(0xFFDDF2E6)

internal val ShellPaper = Color(0xFFFFFCF5)
internal val ShellError = Color(0xFFB3261E)

private val ShellColors = lightColorScheme(
    primary = LoginInk,
    onPrimary = Color.White,
    primaryContainer = AdultMint,
    onPrimaryContainer = ShellInk,
    surface = ShellPaper,
    onSurface = ShellInk,
    error = ShellError,
)

/**
 * Runs on an IO dispatcher before the shell is shown: both stores read preferences, and the
 * credential store decrypts the device token through the Keystore.
 */
fun loadAppBootstrapState(context: Context): AppBootstrapState =
    AppBootstrapState(
        mode = AppModeStore(context).load(),
        credentials = DeviceCredentialStore(context).load().credentials,
    )

@Composable
fun FentaRoKidsApp(
    bootstrapState: AppBootstrapState,
    refreshVersion: Int,
    parentNotificationUrl: String?,
    onConsumeParentNotification: () -> Unit,
    invitationToken: String?,
    onConsumeInvitation: () -> Unit,
    androidBrowserCode: String?,
    onConsumeAndroidBrowserCode: () -> Unit,
) {
    val context = LocalContext.current
    val modeStore = remember { AppModeStore(context) }
    val mode = remember { mutableStateOf(bootstrapState.mode) }
    val pairedCredentials = remember { mutableStateOf(bootstrapState.credentials) }
    // The start and each change of this phone's child binding confirm the erasures left pending.
    LaunchedEffect(pairedCredentials.value) {
        val credentialStore = DeviceCredentialStore(context)
        withContext(Dispatchers.IO) { sendPendingErasures(credentialStore.pendingErasures(), credentialStore) }
    }
    MaterialTheme(colorScheme = ShellColors) {
        // An invitation link comes first, whichever side this phone is on; accepting it makes it an adult's.
        if (invitationToken != null) {
            FamilyInvitationScreen(
                invitationToken = invitationToken,
                onFinished = { accepted ->
                    if (accepted) {
                        modeStore.save(AppMode.ADULT)
                        mode.value = AppMode.ADULT
                    }
                    onConsumeInvitation()
                },
            )
        } else when (mode.value) {
            null -> ModeChoiceScreen(
                onChoose = { chosen ->
                    // A failed commit only means the question comes again on the next start.
                    modeStore.save(chosen)
                    mode.value = chosen
                },
            )
            AppMode.ADULT -> AdultSpace(
                androidBrowserCode = androidBrowserCode,
                onConsumeAndroidBrowserCode = onConsumeAndroidBrowserCode,
                pairedCredentials = pairedCredentials,
                parentNotificationUrl = parentNotificationUrl,
                onConsumeParentNotification = onConsumeParentNotification,
                onOpenChildSpace = {
                    modeStore.save(AppMode.CHILD)
                    mode.value = AppMode.CHILD
                },
            )
            AppMode.CHILD -> ChildSpace(
                credentials = pairedCredentials,
                refreshVersion = refreshVersion,
                onOpenAdultSpace = {
                    modeStore.save(AppMode.ADULT)
                    mode.value = AppMode.ADULT
                },
                onLeave = {
                    modeStore.clear()
                    mode.value = null
                },
            )
        }
    }
}

@Composable
internal fun AdultEntryTitle(text: String) {
    Text(
        text,
        color = LoginInk,
        fontWeight = FontWeight.Black,
        style = MaterialTheme.typography.headlineSmall,
    )
}

/** The dark gradient every shell screen stands on, below the system bars. */
@Composable
internal fun ShellBackground(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(ShellInk, LoginInk)))
            .windowInsetsPadding(WindowInsets.safeDrawing),
        content = content,
    )
}

/** The light card that holds a shell screen's form. */
@Composable
internal fun ShellPaperCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = ShellPaper),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
private fun ModeChoiceScreen(onChoose: (AppMode) -> Unit) {
    ShellBackground {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.weight(1f))
            Text(
                "ВремяДел",
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                "Кто будет пользоваться этим телефоном?",
                color = Color.White.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.weight(1f))
            Button(
                onClick = { onChoose(AppMode.CHILD) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AdultMint, contentColor = ShellInk),
            ) {
                Text("Подключить вместе со взрослым")
            }
            OutlinedButton(
                onClick = { onChoose(AppMode.ADULT) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
            ) {
                Text("Войти как взрослый", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The adult side. A start (and each reconnect after a failed one) checks that the server answers,
 * then restores the saved session on IO; without one it asks the server which sign-ins it offers.
 * The browser verifier is saveable, so it outlives the trip to the browser and back.
 */
@Composable
private fun AdultSpace(
    androidBrowserCode: String?,
    onConsumeAndroidBrowserCode: () -> Unit,
    pairedCredentials: MutableState<DeviceCredentials?>,
    parentNotificationUrl: String?,
    onConsumeParentNotification: () -> Unit,
    onOpenChildSpace: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val serverUrl = remember { AppRuntimeConfig.serverUrl() }
    val api = remember { DeviceApiClient() }
    val sessionStore = remember { AdultSessionStore(context) }
    val devProfileStore = remember { DevAdultProfileStore(context) }
    val tokens = remember { mutableStateOf<AdultAuthTokens?>(null) }
    val restoring = remember { mutableStateOf(true) }
    val restorationError = remember { mutableStateOf<String?>(null) }
    val startError = remember { mutableStateOf<String?>(null) }
    val networkAvailable = remember { mutableStateOf(true) }
    val reconnectVersion = remember { mutableStateOf(0) }
    val sdkProviders = remember { mutableStateOf<Set<String>>(emptySet()) }
    val browserLoginEnabled = remember { mutableStateOf(false) }
    val browserVerifier = rememberSaveable { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val notificationPreferenceStore = remember { AdultNotificationPreferenceStore(context) }
    val notificationsEnabled = remember { mutableStateOf(notificationPreferenceStore.isEnabled()) }
    val portalWebView = remember { mutableStateOf<WebView?>(null) }
    val notificationsAllowed = remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    val confirmChildUnpair = remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        if (connectivityManager == null) {
            onDispose {}
        } else {
            val callback = NetworkCallbackHandler(scope, networkAvailable, startError, reconnectVersion, connectivityManager)
            connectivityManager.registerDefaultNetworkCallback(callback)
            ConnectivityCallbackDisposer(connectivityManager, callback)
        }
    }

    LaunchedEffect(reconnectVersion.value) {
        if (tokens.value != null) return@LaunchedEffect
        restoring.value = true
        if (!isServerReachable(serverUrl)) {
            startError.value = "Сервер сейчас недоступен. Проверьте интернет и повторите."
            restoring.value = false
            return@LaunchedEffect
        }
        startError.value = null
        val (resolved, loadError) = withContext(Dispatchers.IO) {
            resolveAdultTokens(sessionStore, serverUrl, devProfileStore, api)
        }
        restorationError.value = loadError
        if (resolved == null) {
            sdkProviders.value = withContext(Dispatchers.IO) { adultNativeIdentityAvailability(api, serverUrl) }
            browserLoginEnabled.value = withContext(Dispatchers.IO) { adultAndroidBrowserLoginEnabled(api, serverUrl) }
        }
        tokens.value = resolved
        restoring.value = false
    }

    val onAuthenticated: (AdultAuthTokens) -> Unit = { authenticated ->
        scope.launch {
            persistAuthenticatedTokens(sessionStore, serverUrl, authenticated, tokens, restorationError)
        }
    }

    // A browser return is redeemed once the start is done, so a late restore cannot overwrite it.
    // The redeem runs in the screen's scope: consuming the code changes this effect's key.
    LaunchedEffect(androidBrowserCode, restoring.value) {
        val returnCode = androidBrowserCode ?: return@LaunchedEffect
        if (restoring.value) return@LaunchedEffect
        onConsumeAndroidBrowserCode()
        val verifier = browserVerifier.value
        if (verifier == null) {
            error.value = "Вход в браузере не был начат в приложении. Начните его заново."
            return@LaunchedEffect
        }
        loading.value = true
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                adultRedeemBrowserLogin(api, serverUrl, returnCode, verifier)
            }
            loading.value = false
            result.onSuccess { authenticated ->
                browserVerifier.value = null
                error.value = ""
                persistAuthenticatedTokens(sessionStore, serverUrl, authenticated, tokens, restorationError)
            }.onFailure { failure ->
                error.value = failure.message ?: "Не удалось завершить вход в браузере"
            }
        }
    }

    val signedIn = tokens.value
    if (signedIn != null) {
        ShellBackground {
            ParentPortalScreen(
                serverUrl = serverUrl,
                tokens = tokens,
                signedIn = signedIn,
                sessionStore = sessionStore,
                restorationError = restorationError,
                hasPairedChildProfile = pairedCredentials.value != null,
                parentNotificationUrl = parentNotificationUrl,
                onConsumeParentNotification = onConsumeParentNotification,
                notificationsEnabled = notificationsEnabled.value,
                notificationsPermissionGranted = notificationsAllowed.value,
                onSetNotificationsEnabled = { enabled ->
                    if (notificationPreferenceStore.setEnabled(enabled)) notificationsEnabled.value = enabled
                },
                onOpenChildSpace = onOpenChildSpace,
                onSwitchAdult = {
                    // Another adult signs in on this phone: this one's session ends at the server and here.
                    val ended = signedIn.refreshToken
                    scope.launch(Dispatchers.IO) { runCatching { api.logoutAdultSession(serverUrl, ended) } }
                    sessionStore.clear()
                    devProfileStore.clear()
                    tokens.value = null
                    reconnectVersion.value += 1
                },
                onRequestChildUnpair = { confirmChildUnpair.value = pairedCredentials.value != null },
                onConnectAccountIdentity = rememberConnectAccountIdentity(scope, serverUrl, api, signedIn, portalWebView),
                webView = portalWebView,
            )
            AdultNotificationsPrompt(notificationsEnabled.value, notificationsAllowed)
            AdultPushSubscription(api, serverUrl, signedIn, notificationsEnabled.value && notificationsAllowed.value)
            val paired = pairedCredentials.value
            if (confirmChildUnpair.value && paired != null) {
                ChildUnpairDialog(api, serverUrl, signedIn, paired, confirmChildUnpair, restorationError) {
                    // This phone's binding becomes a proof for the server's erasure, which the shell then confirms.
                    DeviceCredentialStore(context).detachForErasure(paired.deviceId)
                    ScheduleReminderScheduler(context).clear()
                    pairedCredentials.value = null
                }
            }
        }
        return
    }
    ShellBackground {
        AdultLoginScreen(
            scope = scope,
            api = api,
            serverUrl = serverUrl,
            restoring = restoring.value,
            startError = startError.value,
            restorationError = restorationError.value,
            browserLoginEnabled = browserLoginEnabled.value,
            sdkProviders = sdkProviders,
            browserVerifier = browserVerifier,
            loading = loading,
            error = error,
            onRetry = { reconnectVersion.value += 1 },
            onProfileAuthenticated = { profile -> devProfileStore.save(serverUrl, profile.id) },
            onAuthenticated = onAuthenticated,
        )
    }
}

@Composable
private fun AdultLoginScreen(
    scope: CoroutineScope,
    api: DeviceApiClient,
    serverUrl: String,
    restoring: Boolean,
    startError: String?,
    restorationError: String?,
    browserLoginEnabled: Boolean,
    sdkProviders: MutableState<Set<String>>,
    browserVerifier: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    onRetry: () -> Unit,
    onProfileAuthenticated: (DevProfile) -> Unit,
    onAuthenticated: (AdultAuthTokens) -> Unit,
) {
    val context = LocalContext.current
    val email = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val codeRequested = rememberSaveable { mutableStateOf(false) }
    val sdkLinkProof = rememberSaveable { mutableStateOf<String?>(null) }
    val sdkLinkProvider = rememberSaveable { mutableStateOf<String?>(null) }
    // The e-mail form is open from the start here; a provider that asks for an e-mail opens it in any case.
    val emailExpanded = rememberSaveable { mutableStateOf(true) }
    val devProfiles = remember { mutableStateOf<List<DevProfile>>(emptyList()) }
    val loadingProfileId = remember { mutableStateOf<String?>(null) }
    val devError = remember { mutableStateOf<String?>(null) }

    if (AppRuntimeConfig.devProfileAccessEnabled) {
        LaunchedEffect(serverUrl) {
            withContext(Dispatchers.IO) { loadDevProfilesResult(api, serverUrl) }
                .onSuccess { profiles -> devProfiles.value = profiles }
                .onFailure { failure -> devError.value = failure.message }
        }
    }

    LazyColumn(
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ShellPaperCard {
                when {
                    restoring -> SavedLoginCheckPanel()
                    startError != null -> {
                        AdultEntryTitle("Вход для взрослых")
                        Text(startError, color = ShellError, style = MaterialTheme.typography.bodyMedium)
                        OutlinedButton(onClick = onRetry) { Text("Повторить") }
                    }
                    else -> if (emailExpanded.value) EmailLoginForm(
                        scope = scope,
                        api = api,
                        serverUrl = serverUrl,
                        email = email,
                        code = code,
                        codeRequested = codeRequested,
                        sdkLinkProof = sdkLinkProof,
                        sdkLinkProvider = sdkLinkProvider,
                        loading = loading,
                        error = error,
                        restorationError = restorationError,
                        onAuthenticated = onAuthenticated,
                    )
                }
                if (!restoring && startError == null) {
                    AdultProviderButtons(
                        scope, api, serverUrl, sdkProviders, loading, error, onAuthenticated,
                        sdkLinkProof, sdkLinkProvider, emailExpanded,
                    )
                }
                if (!restoring && startError == null && browserLoginEnabled) {
                    TextButton(
                        onClick = AdultBrowserLoginAction(serverUrl, browserVerifier, context, error),
                        enabled = !loading.value,
                    ) {
                        Text("Открыть вход в браузере", color = LoginMuted)
                    }
                }
            }
        }
        devError.value?.let { message ->
            item { Text(message, color = AdultMint, style = MaterialTheme.typography.bodySmall) }
        }
        val adultProfiles = devProfiles.value.filter { profile -> profile.kind.equals("adult", ignoreCase = true) }
        val devProfileItem = DevProfileLoginItem(
            items = adultProfiles,
            onProfileAuthenticated = onProfileAuthenticated,
            coroutineScope = scope,
            authenticate = { profile -> UserProfile(profile, api.createDevAdultSession(serverUrl, profile.id)) },
            onAuthenticated = { user -> onAuthenticated(user.tokens) },
            isAdult = true,
            loadingProfileId = loadingProfileId,
            error = devError,
            accent = 0xFFDDF2E6,
            foreground = 0xFFF8F4E9,
        )
        items(adultProfiles.size) { index -> devProfileItem(this, index) }
    }
}

/** Shown while the saved session is read and, when due, refreshed. */
@Composable
private fun SavedLoginCheckPanel() {
    AdultEntryTitle("Вход для взрослых")
    Row(
        modifier = Modifier.padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = LoginInk, strokeWidth = 2.dp)
        Text("Проверяем сохранённый вход…", color = LoginMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Two steps on one form: the first "Продолжить" asks the server to e-mail a code, the second
 * verifies the code (or, with a pending native-ID proof, links that identity with it).
 */
@Composable
private fun EmailLoginForm(
    scope: CoroutineScope,
    api: DeviceApiClient,
    serverUrl: String,
    email: MutableState<String>,
    code: MutableState<String>,
    codeRequested: MutableState<Boolean>,
    sdkLinkProof: MutableState<String?>,
    sdkLinkProvider: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    restorationError: String?,
    onAuthenticated: (AdultAuthTokens) -> Unit,
) {
    AdultEntryTitle("Вход для взрослых")
    val linkedProvider = sdkLinkProvider.value
    if (sdkLinkProof.value != null && linkedProvider != null) {
        Text(
            "Войдите по почте, и $linkedProvider будет связан с вашим аккаунтом",
            color = LoginMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    OutlinedTextField(
        value = email.value,
        onValueChange = { email.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !codeRequested.value && !loading.value,
        label = { Text("Электронная почта") },
        leadingIcon = {
            Image(painterResource(R.drawable.auth_mail_mark), contentDescription = null, Modifier.size(20.dp))
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    )
    if (codeRequested.value) {
        Text(
            "Мы отправили код на ${email.value.trim()}",
            color = LoginMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading.value,
            label = { Text("Код из письма") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
    }
    val message = error.value.ifBlank { restorationError.orEmpty() }
    if (message.isNotBlank()) {
        Text(message, color = ShellError, style = MaterialTheme.typography.bodyMedium)
    }
    Button(
        onClick = AdultContinueLoginAction(
            scope,
            loading,
            email,
            codeRequested,
            code,
            error,
            api,
            serverUrl,
            sdkLinkProof,
            onAuthenticated,
        ),
        modifier = Modifier.fillMaxWidth(),
        enabled = !loading.value,
    ) {
        if (loading.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text("Продолжить", fontWeight = FontWeight.Bold)
        }
    }
    if (codeRequested.value) {
        TextButton(onClick = AdultResetCodeAction(codeRequested, code, error), enabled = !loading.value) {
            Text("Указать другую почту", color = LoginInk)
        }
    }
    if (sdkLinkProof.value != null) {
        // Dropping the proof turns the code step into a plain e-mail sign-in.
        TextButton(onClick = { sdkLinkProof.value = null }, enabled = !loading.value) {
            Text("Продолжить только по почте", color = LoginInk)
        }
    }
}

/**
 * Runs one step of the e-mail sign-in on IO. A successful step with no tokens means the code was
 * sent, which moves the form to the code step.
 */
internal fun continueAdultLogin(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    email: MutableState<String>,
    codeRequested: MutableState<Boolean>,
    code: MutableState<String>,
    error: MutableState<String>,
    api: DeviceApiClient,
    serverUrl: String,
    sdkLinkProof: MutableState<String?>,
    onAuthenticated: (AdultAuthTokens) -> Unit,
) {
    loading.value = true
    error.value = ""
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            continueAdultLoginResult(codeRequested, api, serverUrl, sdkLinkProof, email, code)
        }
        loading.value = false
        result.onSuccess { authenticated ->
            if (authenticated == null) {
                codeRequested.value = true
            } else {
                sdkLinkProof.value = null
                onAuthenticated(authenticated)
            }
        }.onFailure { failure ->
            error.value = failure.message ?: "Не удалось войти"
        }
    }
}

/** Back to the e-mail step: the code typed so far and any error are dropped. */
internal fun resetAdultCode(
    codeRequested: MutableState<Boolean>,
    code: MutableState<String>,
    error: MutableState<String>,
) {
    codeRequested.value = false
    code.value = ""
    error.value = ""
}

/**
 * Keeps a fresh PKCE verifier and opens the server's browser sign-in with its challenge; the
 * server sends the browser back to MainActivity's /android/auth/complete link with a code.
 */
internal fun openAdultBrowserLogin(
    serverUrl: String,
    browserVerifier: MutableState<String?>,
    context: Context,
    error: MutableState<String>,
) {
    val login = AndroidBrowserLogin.create()
    val startUri = Uri.parse("${serverUrl.trimEnd('/')}/android/auth/start").buildUpon()
        .appendQueryParameter("code_challenge", login.challenge)
        .appendQueryParameter("code_challenge_method", "S256")
        .build()
    browserVerifier.value = login.verifier
    error.value = ""
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, startUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        browserVerifier.value = null
        error.value = "Не удалось открыть браузер"
    }
}

/**
 * The child's part of the shell. Without credentials it shows the pairing screen. A paired child
 * first sees the full-screen onboarding, once per child, then the workspace with the interactive
 * coach until that is done too; the workspace's replay clears both and starts again with the age
 * group it knows. Leaving the child profile (or going back from pairing) returns to the mode
 * choice, keeping a proof for the server's erasure; a device the server disconnected goes back to
 * pairing.
 */
@Composable
private fun ChildSpace(
    credentials: MutableState<DeviceCredentials?>,
    refreshVersion: Int,
    onOpenAdultSpace: () -> Unit,
    onLeave: () -> Unit,
) {
    val context = LocalContext.current
    val credentialStore = remember { DeviceCredentialStore(context) }
    val onboardingStore = remember { ChildOnboardingStore(context) }
    val paired = credentials.value
    if (paired == null) {
        PairingScreen(onPaired = { credentials.value = it }, onBack = onLeave)
        return
    }
    val childId = paired.childId
    val introVisible = remember(childId) { mutableStateOf(onboardingStore.shouldShowIntro(childId)) }
    val coachActive = remember(childId) { mutableStateOf(onboardingStore.shouldShow(childId)) }
    val ageGroup = remember(childId) { mutableStateOf(paired.childAgeGroup) }
    if (introVisible.value) {
        ChildOnboardingScreen(
            childName = paired.childDisplayName,
            ageGroup = ageGroup.value,
            refreshVersion = refreshVersion,
            onComplete = {
                onboardingStore.markIntroCompleted(childId)
                introVisible.value = false
            },
        )
        return
    }
    ChildWorkspace(
        initialCredentials = paired,
        refreshVersion = refreshVersion,
        interactiveOnboardingActive = coachActive.value,
        onInteractiveOnboardingComplete = {
            onboardingStore.markCompleted(childId)
            coachActive.value = false
        },
        onReplayOnboarding = { replayAgeGroup ->
            onboardingStore.clear(childId)
            ageGroup.value = replayAgeGroup ?: paired.childAgeGroup
            coachActive.value = true
            introVisible.value = true
        },
        onOpenAdultSpace = onOpenAdultSpace,
        onExitChildProfile = {
            credentialStore.detachForErasure(paired.deviceId)
            ScheduleReminderScheduler(context).clear()
            credentials.value = null
            onLeave()
        },
        onDeviceDisconnected = {
            credentialStore.clear()
            ScheduleReminderScheduler(context).clear()
            credentials.value = null
        },
    )
}

/**
 * The six digits an adult's phone shows, read from its QR code or typed. The field keeps digits
 * only (PairingCodeVisualTransformation groups them for display), and the button waits for all
 * six. Back returns to the mode choice.
 */
@Composable
private fun PairingScreen(onPaired: (DeviceCredentials) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val api = remember { DeviceApiClient() }
    val serverUrl = remember { AppRuntimeConfig.serverUrl() }
    val credentialStore = remember { DeviceCredentialStore(context) }
    val usageAccessManager = remember { UsageAccessManager(context) }
    val accessibilityManager = remember { AccessibilitySettingsManager(context) }
    val pairingCode = rememberSaveable { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Back leads to the mode choice, so a phone chosen as a child's by mistake can still be an adult's.
    BackHandler(onBack = onBack)
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        // No contents: the scan was cancelled.
        val scanned = result.contents ?: return@rememberLauncherForActivityResult
        val code = pairingCodeFromQr(scanned)
        if (code == null) {
            error.value = "В этом QR-коде нет кода привязки"
        } else {
            pairingCode.value = pairingCodeDigits(code)
            error.value = ""
        }
    }
    ShellBackground {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Подключение телефона",
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                "Попросите взрослого открыть подключение ребёнка и показать код.",
                color = Color.White.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodyLarge,
            )
            OutlinedButton(
                onClick = {
                    scanner.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt("Наведите камеру на QR-код")
                            .setBeepEnabled(false),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                content = scanQrCodeOutlinedButton,
            )
            ShellPaperCard {
                OutlinedTextField(
                    value = pairingCode.value,
                    onValueChange = { typed ->
                        pairingCode.value = pairingCodeDigits(typed)
                        error.value = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                    label = manualCodeLabel,
                    placeholder = manualCodePlaceholder,
                    visualTransformation = PairingCodeVisualTransformation,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (error.value.isNotBlank()) {
                    Text(error.value, color = ShellError, style = MaterialTheme.typography.bodyMedium)
                }
                Button(
                    onClick = scope.pairDeviceAction(
                        loading,
                        pairingCode,
                        error,
                        onPaired,
                        api,
                        serverUrl,
                        credentialStore,
                        context,
                        usageAccessManager,
                        accessibilityManager,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = isCompletePairingCode(pairingCode.value) && !loading.value,
                ) {
                    if (loading.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Подключить", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

/**
 * Claims the device on IO with the typed code; the claim saves the credentials and schedules the
 * activity sync before [onPaired] hears of them. A failure shows the server's reason.
 */
internal fun pairDevice(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    pairingCode: MutableState<String>,
    error: MutableState<String>,
    onPaired: (DeviceCredentials) -> Unit,
    api: DeviceApiClient,
    serverUrl: String,
    credentialStore: DeviceCredentialStore,
    context: Context,
    usageAccessManager: UsageAccessManager,
    accessibilityManager: AccessibilitySettingsManager,
) {
    loading.value = true
    error.value = ""
    scope.launch {
        val result = withContext(Dispatchers.IO) {
            claimDeviceCatching(api, serverUrl, credentialStore, context, usageAccessManager, accessibilityManager, pairingCode)
        }
        loading.value = false
        result.onSuccess { credentials ->
            pairingCode.value = ""
            onPaired(credentials)
        }.onFailure { failure ->
            error.value = failure.message ?: "Не удалось подключить телефон"
        }
    }
}

/**
 * The prompt before Android's own notification permission request, shown once signed in while the
 * adult wants notifications and the request may still be made; "Позже" waits for the next start.
 */
@Composable
private fun AdultNotificationsPrompt(notificationsEnabled: Boolean, notificationsAllowed: MutableState<Boolean>) {
    val context = LocalContext.current
    val permissionManager = remember { NotificationPermissionManager(context) }
    val visible = remember { mutableStateOf(notificationsEnabled && permissionManager.shouldRequestPermission()) }
    val permissionRequest = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        notificationsAllowed.value = granted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    if (!visible.value) return
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = notificationsDialogTitle,
        text = notificationsDialogText,
        confirmButton = {
            Button(
                onClick = {
                    visible.value = false
                    permissionManager.markRequestedFromNotice()
                    permissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                content = allowButton,
            )
        },
        dismissButton = { TextButton(onClick = { visible.value = false }, content = laterTextButton) },
    )
}

/**
 * Keeps the adult's push subscription in step with whether notifications work for them on this
 * phone: on sign-in and on each change of the preference or the permission.
 */
@Composable
private fun AdultPushSubscription(
    api: DeviceApiClient,
    serverUrl: String,
    tokens: AdultAuthTokens,
    notificationsOperational: Boolean,
) {
    val context = LocalContext.current
    val currentTokens = rememberUpdatedState(tokens)
    LaunchedEffect(notificationsOperational) {
        // Firebase's registration id is awaited with blocking calls, so the whole sync runs on IO.
        withContext(Dispatchers.IO) {
            syncAdultPushReceipt(
                FirebaseDevicePushRegistrationProvider(context),
                notificationsOperational,
                AdultPushReceiptStore(context),
                api,
                serverUrl,
                currentTokens.value,
            )
        }
    }
}

/**
 * Asks before the child profile paired on this phone is disconnected; the device is revoked with
 * the adult's token and [onChildUnpaired] clears it here. A failure stays in the dialog.
 */
@Composable
private fun ChildUnpairDialog(
    api: DeviceApiClient,
    serverUrl: String,
    tokens: AdultAuthTokens,
    paired: DeviceCredentials,
    confirmChildUnpair: MutableState<Boolean>,
    restorationError: MutableState<String?>,
    onChildUnpaired: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val inProgress = remember { mutableStateOf(false) }
    val dismiss = {
        confirmChildUnpair.value = false
        restorationError.value = null
    }
    AlertDialog(
        onDismissRequest = { if (!inProgress.value) dismiss() },
        title = disableChildProfileTitle,
        text = {
            Text(restorationError.value ?: "Телефон ${paired.childDisplayName ?: "ребёнка"} отключится от семьи, а детский профиль на нём будет удалён.")
        },
        confirmButton = {
            Button(
                onClick = {
                    inProgress.value = true
                    restorationError.value = null
                    scope.launch {
                        unpairChildProfile(api, serverUrl, tokens, paired, onChildUnpaired, confirmChildUnpair, restorationError, inProgress)
                    }
                },
                enabled = !inProgress.value,
            ) { Text("Отключить") }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !inProgress.value, content = cancelTextButton) },
    )
}

/*
 * Texts of shell screens and dialogs that join the shell with their own parts: the pairing
 * screen, the invitation profile form, the parent portal's dialogs and error retry, the
 * notification permission prompt, the privacy link and the "Что нового" release notes.
 */

private val understoodButton: @Composable RowScope.() -> Unit = { Text("Понятно") }

private val moreDetailsTextButton: @Composable RowScope.() -> Unit = { Text("Подробнее") }

private val whatsNewTitle: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Что нового", fontWeight = FontWeight.Black)
        Text("Версия 0.2.4", color = ShellInk.copy(alpha = 0.64f), style = MaterialTheme.typography.bodySmall)
    }
}

internal val yesOpenProfileButton: @Composable RowScope.() -> Unit = {
    Text("Да, открыть профиль", fontWeight = FontWeight.Bold)
}

internal val tryAgainButton: @Composable RowScope.() -> Unit = { Text("Попробовать снова") }

private val allowButton: @Composable RowScope.() -> Unit = { Text("Разрешить") }

private val laterTextButton: @Composable RowScope.() -> Unit = { Text("Позже") }

private val notificationsDialogTitle: @Composable () -> Unit = { Text("Разрешить уведомления?") }

private val notificationsDialogText: @Composable () -> Unit = {
    Text("Без разрешения Android не покажет просьбы ребёнка, важные напоминания и ответы других взрослых. Настройку всегда можно изменить в разделе «Ещё».")
}

internal val cancelTextButton: @Composable RowScope.() -> Unit = { Text("Отмена") }

private val disableChildProfileTitle: @Composable () -> Unit = { Text("Отключить детский профиль?") }

private val privacyPolicyTextButton: @Composable RowScope.() -> Unit = { Text("Политика конфиденциальности") }

internal val nameFieldLabel: @Composable () -> Unit = { Text("Как вас называть") }

/** Fills a slot that needs a composable where nothing should appear. */
private val emptyContent: @Composable () -> Unit = {}

private val scanQrCodeOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Сканировать QR-код", fontWeight = FontWeight.Bold)
}

private val manualCodeLabel: @Composable () -> Unit = { Text("Или введите код вручную") }

/** Six digits in two groups of three, as the pairing field shows them. */
private val manualCodePlaceholder: @Composable () -> Unit = { Text("Например, 123 456") }
