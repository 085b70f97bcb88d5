/*
 * Hosts the Compose UI, which shows a loading screen until bootstrap state loads on an IO
 * coroutine and then passes pending deep-link values to FentaRoKidsApp. Intents received at
 * creation and through onNewIntent are parsed into three observable fields. The UI clears each
 * field through its consume callback, so it acts on each value once. Only the parent-notification
 * URL is kept across recreation, through the saved-instance bundle.
 * The rest of the file is the child's workspace: ChildWorkspace, the screen it lays out and the
 * handlers, cards and bottom bar it uses, each part under its own opening comment.
 */
package ru.fentaro.kids.agent

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.accessibility.SoftControlRuntime
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsRepository
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsSnapshot
import ru.fentaro.kids.agent.integration.ApplicationActivitySyncScheduler
import ru.fentaro.kids.agent.integration.ChildAvatar
import ru.fentaro.kids.agent.integration.ChildCelebration
import ru.fentaro.kids.agent.integration.ChildCelebrationOverlay
import ru.fentaro.kids.agent.integration.ChildDashboardSnapshotStore
import ru.fentaro.kids.agent.integration.ChildFeltColors
import ru.fentaro.kids.agent.integration.ChildFeltFont
import ru.fentaro.kids.agent.integration.childFeltTypography
import ru.fentaro.kids.agent.integration.ChildHomeSection
import ru.fentaro.kids.agent.integration.ChildHouseholdAddBar
import ru.fentaro.kids.agent.integration.ChildHouseholdTab
import ru.fentaro.kids.agent.integration.ChildRequiredAccessNotice
import ru.fentaro.kids.agent.integration.DeviceChildProfile
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.DeviceIntegrationCard
import ru.fentaro.kids.agent.integration.DeviceModuleProfile
import ru.fentaro.kids.agent.integration.DeviceTaskAction
import ru.fentaro.kids.agent.integration.DeviceWalletSnapshot
import ru.fentaro.kids.agent.integration.NotificationPermissionManager
import ru.fentaro.kids.agent.integration.ParentNotificationLaunchRelay
import ru.fentaro.kids.agent.integration.ParentSettingsAccessButton
import ru.fentaro.kids.agent.integration.StarAmount
import ru.fentaro.kids.agent.integration.StitchedCircleButton
import ru.fentaro.kids.agent.integration.androidBrowserLoginCode
import ru.fentaro.kids.agent.integration.childHomeSections
import ru.fentaro.kids.agent.integration.childModuleProfileFromSnapshot
import ru.fentaro.kids.agent.integration.childSpendableStars
import ru.fentaro.kids.agent.integration.displayedStarBalanceForCelebrations
import ru.fentaro.kids.agent.integration.feltTexture
import ru.fentaro.kids.agent.integration.normalizedChildHomeSection
import ru.fentaro.kids.agent.integration.stitchedBorder
import ru.fentaro.kids.agent.persistence.PrototypePersistentState
import ru.fentaro.kids.agent.persistence.PrototypeStateRepository
import ru.fentaro.kids.agent.platform.applications.ApplicationsSnapshot
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationItem
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager
import ru.fentaro.kids.agent.platform.usage.UsageEventsRepository
import ru.fentaro.kids.domain.AppStandbyBucket
import ru.fentaro.kids.domain.GameSession
import ru.fentaro.kids.domain.GameSessionEngine
import ru.fentaro.kids.domain.LocalWallet
import ru.fentaro.kids.domain.OemFamily
import ru.fentaro.kids.domain.SessionStatus
import ru.fentaro.kids.domain.Tariff
import ru.fentaro.kids.domain.UsageIntervalCalculator
import ru.fentaro.kids.domain.WalletSnapshot

class MainActivity : ComponentActivity() {
    /**
     * Raised on every resume, from 0 to 1 on the first, so FentaRoKidsApp gets a new value it can
     * react to.
     */
    private var refreshVersion by mutableIntStateOf(0)
    private var parentNotificationUrl by mutableStateOf<String?>(null)
    private var invitationToken by mutableStateOf<String?>(null)
    private var androidBrowserCode by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_FentaRoKids)
        super.onCreate(savedInstanceState)
        // Restored before handleIntent runs, so a new notification intent can overwrite it, and it
        // is null when there is no saved state.
        parentNotificationUrl = savedInstanceState?.getString(PENDING_PARENT_NOTIFICATION_URL_KEY)
        handleIntent(intent)
        ApplicationActivitySyncScheduler.ensureScheduled(applicationContext)
        ApplicationActivitySyncScheduler.runSoon(applicationContext)

        // Held as Compose state so that setContent recomposes when the coroutine assigns the
        // loaded value.
        val bootstrapState = mutableStateOf<AppBootstrapState?>(null)

        setContent {
            // While the value is still null, the elvis branch shows AppLoadingScreen.
            bootstrapState.value?.let { loadedState ->
                FentaRoKidsApp(
                    bootstrapState = loadedState,
                    refreshVersion = refreshVersion,
                    parentNotificationUrl = parentNotificationUrl,
                    onConsumeParentNotification = { parentNotificationUrl = null },
                    invitationToken = invitationToken,
                    onConsumeInvitation = {
                        invitationToken = null
                        intent.data = null
                    },
                    androidBrowserCode = androidBrowserCode,
                    onConsumeAndroidBrowserCode = { androidBrowserCode = null },
                )
            } ?: AppLoadingScreen()
        }

        // The load runs in lifecycleScope, so it is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            bootstrapState.value = withContext(Dispatchers.IO) {
                loadAppBootstrapState(applicationContext)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(PENDING_PARENT_NOTIFICATION_URL_KEY, parentNotificationUrl)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent makes onConsumeInvitation clear data on the latest intent
        // rather than the first one.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        refreshVersion += 1
    }

    private fun handleIntent(source: Intent) {
        if (source.action == "ru.fentaro.kids.agent.action.OPEN_PARENT_NOTIFICATION") {
            // The relay is read only for this action, and a null result leaves any earlier URL in
            // place.
            ParentNotificationLaunchRelay.consume()?.let { url ->
                parentNotificationUrl = url
            }
        }
        androidBrowserLoginCode(source.dataString, APP_HOST)?.let { code ->
            androidBrowserCode = code
            // After the data is cleared, the invitation parser below receives a null dataString
            // for this intent.
            source.data = null
        }
        familyInvitationToken(source.dataString, APP_HOST)?.let { token ->
            invitationToken = token
        }
    }

    private companion object {
        const val PENDING_PARENT_NOTIFICATION_URL_KEY = "pendingParentNotification"
        // Host whose deep links carry browser login codes and family invitations
        const val APP_HOST = "app.family-agent.example"
    }
}

/*
 * Builds the child-mode workspace: it restores the local wallet and game-session engine from
 * stored state, keeps the screen and usage state in Compose state holders, and hands all of it to
 * Home under a child-themed MaterialTheme. Startup order matters. The load result decides the
 * wallet, the wallet feeds the engine, and the engine resumes the stored session. Three kinds of
 * effects then run. One group keeps the home section and the onboarding step consistent. Another
 * reloads the installed apps, permissions and diagnostics whenever refreshVersion changes. The
 * last reconciles foreground time from UsageEvents into the active session and configures
 * SoftControlRuntime. After each refresh or reconciliation, persistState writes the wallet, engine
 * and usage-cursor state, but only while no persistence error has been recorded.
 */

private val Primary = Color(0xFF2D7D7D)
private val Background = Color(0xFFF5FAF9)
/**
 * Used by DiagnosticLine and the card's warning texts: one colour marks a healthy value, the other
 * anything that needs attention.
 */
private val Success = Color(0xFF247A4A)
private val Warning = Color(0xFF9A6700)
/**
 * The child palette aliases are what the MaterialTheme wrapper around Home uses for primary,
 * background and surface.
 */
private val ChildBackground = ChildFeltColors.background
private val ChildSurface = ChildFeltColors.paper
private val ChildInk = ChildFeltColors.ink
private val ChildSoftInk = ChildFeltColors.softInk

/**
 * refreshVersion is a trigger: each new value re-runs the environment refresh and the usage
 * reconciliation. The callbacks are not called here and are only passed through to Home.
 */
@Composable
fun ChildWorkspace(
    initialCredentials: DeviceCredentials,
    refreshVersion: Int,
    interactiveOnboardingActive: Boolean = false,
    onInteractiveOnboardingComplete: () -> Unit = {},
    onReplayOnboarding: (String?) -> Unit = {},
    onOpenAdultSpace: () -> Unit,
    onExitChildProfile: () -> Unit,
    onDeviceDisconnected: () -> Unit,
) {
    // Every remembered repository and manager below is keyed on the application context, so each
    // is built once for that context rather than on every recomposition.
    val context = LocalContext.current.applicationContext
    val childNetworkAvailable = rememberChildNetworkAvailable(context)
    val repository = remember(context) { InstalledApplicationsRepository(context) }
    val usageAccessManager = remember(context) { UsageAccessManager(context) }
    val accessibilityManager = remember(context) { AccessibilitySettingsManager(context) }
    val diagnosticsRepository = remember(context) { DeviceDiagnosticsRepository(context) }
    val notificationPermissionManager = remember(context) { NotificationPermissionManager(context) }
    val dashboardSnapshotStore = remember(context) { ChildDashboardSnapshotStore(context) }
    // The cached dashboard snapshot is read synchronously during composition, so the module
    // profile and task wallet have values on first draw. It is read again if the store, device id
    // or child id changes.
    val immediateDashboardSnapshot = remember(dashboardSnapshotStore, initialCredentials.deviceId, initialCredentials.childId) {
        dashboardSnapshotStore.load(
            deviceId = initialCredentials.deviceId,
            childId = initialCredentials.childId,
        )
    }
    val usageEventsRepository = remember(context) { UsageEventsRepository(context) }
    val usageCalculator = remember { UsageIntervalCalculator() }
    val stateRepository = remember(context) { PrototypeStateRepository(context) }
    // The state file is read once per repository. The result carries a nullable state and an
    // errorMessage, and both drive the initial wallet, message and persistence health.
    val loadResult = remember(stateRepository) { stateRepository.load() }
    val persistentState = loadResult.state

    // The wallet is restored from stored walletState when there is one. Otherwise a new wallet
    // starts with 30 minutes on a clean first run, or 0 when loading reported an error, so a
    // damaged file grants no free balance.
    val initialWallet = remember(persistentState) {
        persistentState?.let { LocalWallet.restore(it.walletState) }
            ?: LocalWallet(initialBalancePoints = if (loadResult.errorMessage == null) 30 else 0)
    }

    // The engine is built around the same wallet instance, so purchases and recordUsage change
    // initialWallet, and the wallet snapshot state is re-read from it after usage is debited.
    val sessionEngine = remember(initialWallet, persistentState) {
        persistentState?.let { state ->
            GameSessionEngine.restore(wallet = initialWallet, state = state.sessionEngineState)
        } ?: GameSessionEngine(wallet = initialWallet)
    }

    val tariff = remember { Tariff(10, 600L) }
    val snapshot = remember { mutableStateOf<ApplicationsSnapshot?>(null) }
    val isUsageAccessGranted = remember { mutableStateOf(usageAccessManager.isGranted()) }
    val isAccessibilityGranted = remember { mutableStateOf(accessibilityManager.isGranted()) }
    val isNotificationPermissionGranted = remember { mutableStateOf(notificationPermissionManager.isGranted()) }
    val requestNotificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            notificationPermissionManager.markRequestedFromNotice()
            isNotificationPermissionGranted.value = granted || notificationPermissionManager.isGranted()
        },
    )
    val deviceDiagnostics = remember { mutableStateOf<DeviceDiagnosticsSnapshot?>(null) }
    val selectedApplication = remember { mutableStateOf<InstalledApplicationItem?>(null) }
    val wallet = remember { mutableStateOf(initialWallet.snapshot()) }
    // This resumes the session whose id was stored with the state, looked up through the restored
    // engine.
    val activeSession = remember { mutableStateOf(sessionEngine.getOrNull(persistentState?.currentSessionId)) }
    // The error case is checked first, so a load error shows the damaged-state notice even when
    // some state is present.
    val message = remember {
        mutableStateOf(
            when {
                loadResult.errorMessage != null -> "Локальное состояние повреждено; новые покупки отключены"
                persistentState != null -> "Локальное состояние восстановлено"
                else -> "Выберите приложение и купите тестовую сессию"
            },
        )
    }
    // The usage cursor is the start of the next accounting window. While it is null,
    // reconciliation returns before reading any events.
    val usageCursor = remember { mutableStateOf(persistentState?.usageCursorMillis) }
    val targetForegroundAtCursor = remember { mutableStateOf(persistentState?.targetForegroundAtCursor ?: false) }
    // This holds the milliseconds below one second left over from earlier reconciliations, which
    // are not yet debited.
    val usageRemainderMillis = remember { mutableLongStateOf(persistentState?.usageRemainderMillis ?: 0L) }
    // This is seeded from the load error and set by a failed save. Once it is non-null,
    // persistenceHealthy is false and effects stop calling persistState.
    val persistenceError = remember { mutableStateOf(loadResult.errorMessage) }
    val diagnosticsVisible = remember { mutableStateOf(false) }
    val childHomeSection = remember { mutableStateOf(ChildHomeSection.TODAY) }
    // Keying on the device id resets the household tab to SHOPPING when a different device's
    // credentials arrive.
    val childHouseholdTab = remember(initialCredentials.deviceId) { mutableStateOf(ChildHouseholdTab.SHOPPING) }
    val householdAddRequested = remember { mutableStateOf(false) }
    val childProfile = remember { mutableStateOf<DeviceChildProfile?>(null) }
    // Changes to this profile trigger the section normalization effect below.
    val deviceModuleProfile = remember(initialCredentials.deviceId) { mutableStateOf(childModuleProfileFromSnapshot(immediateDashboardSnapshot)) }
    val taskWallet = remember(initialCredentials.deviceId) { mutableStateOf(immediateDashboardSnapshot?.wallet) }
    val walletRefreshKey = remember { mutableIntStateOf(0) }
    val parentActionNotice = remember { mutableStateOf<String?>(null) }
    val celebrations = remember { mutableStateListOf<ChildCelebration>() }
    val pendingStarKeys = remember { mutableStateListOf<String>() }
    val starTarget = remember { mutableStateOf(Offset.Zero) }
    val taskTarget = remember { mutableStateOf(Offset.Zero) }
    // Keying on the onboarding flag restarts the walkthrough at OPEN_TASKS whenever the flag
    // flips.
    val interactiveOnboardingStep = remember(interactiveOnboardingActive) {
        mutableStateOf(ChildInteractiveOnboardingStep.OPEN_TASKS)
    }
    val interactiveOnboardingTaskState = remember {
        mutableStateOf(ChildOnboardingTaskState())
    }
    val childScrollState = rememberScrollState()

    // New purchases and state writes are allowed only while the stored state is intact.
    val persistenceHealthy = persistenceError.value == null
    // Only RESERVED, ACTIVE and PAUSED count as open. A finished status, or no session at all,
    // gives false.
    val hasOpenSession = activeSession.value?.status in setOf(
        SessionStatus.RESERVED,
        SessionStatus.ACTIVE,
        SessionStatus.PAUSED,
    )

    val selectedSection = childHomeSection.value

    // The handler is disabled on TODAY, so Back only returns to TODAY from other sections and
    // otherwise falls through to outer handlers.
    BackHandler(enabled = selectedSection != ChildHomeSection.TODAY) {
        childHomeSection.value = ChildHomeSection.TODAY
    }

    // Saves wallet, engine and usage-cursor state; a failed save stops further writes.
    fun persistState(successMessage: String? = null) {
        // Wallet, engine and cursor are written as one snapshot, so after a restart the debited
        // balance and the accounting window stay in step. This function does not check
        // persistenceHealthy itself; its callers do.
        try {
            stateRepository.save(
                PrototypePersistentState(
                    walletState = initialWallet.exportState(),
                    sessionEngineState = sessionEngine.exportState(),
                    selectedPackageName = selectedApplication.value?.packageName,
                    currentSessionId = activeSession.value?.id,
                    usageCursorMillis = usageCursor.value,
                    targetForegroundAtCursor = targetForegroundAtCursor.value,
                    usageRemainderMillis = usageRemainderMillis.longValue,
                    savedAtEpochMillis = System.currentTimeMillis(),
                ),
            ).let { saved -> check(saved) { "Не удалось записать snapshot на диск" } }
            if (successMessage != null) {
                message.value = successMessage
            }
        } catch (error: Exception) {
            // The fallback to the class name guarantees a non-null value, so any save failure
            // flips persistenceHealthy on the next recomposition.
            persistenceError.value = error.message ?: error.javaClass.simpleName
        }
    }

    // Keep the child on a section the current module profile still shows.
    LaunchedEffect(deviceModuleProfile.value) {
        val normalizedSection = normalizedChildHomeSection(
            requested = childHomeSection.value,
            profile = deviceModuleProfile.value,
        )
        if (childHomeSection.value != normalizedSection) {
            childHomeSection.value = normalizedSection
        }
    }

    // This runs on every section change. It first scrolls to the top, then advances onboarding
    // when the child opens TASKS during the OPEN_TASKS step.
    LaunchedEffect(childHomeSection.value) {
        childScrollState.scrollTo(0)
        if (
            interactiveOnboardingActive &&
            childHomeSection.value == ChildHomeSection.TASKS &&
            interactiveOnboardingStep.value == ChildInteractiveOnboardingStep.OPEN_TASKS
        ) {
            // The step after opening tasks depends on the current onboarding task state rather
            // than always being the next enum value.
            interactiveOnboardingStep.value = childOnboardingStepAfterOpeningTasks(
                interactiveOnboardingTaskState.value,
            )
        }
    }

    // The step is read inside the effect but is not a key. The move to SUBMIT_TASK happens when
    // the task state changes and the walkthrough is waiting at START_TASK.
    LaunchedEffect(
        interactiveOnboardingActive,
        interactiveOnboardingTaskState.value,
    ) {
        if (
            interactiveOnboardingActive &&
            interactiveOnboardingStep.value == ChildInteractiveOnboardingStep.START_TASK &&
            interactiveOnboardingTaskState.value.inProgressTaskTitle != null
        ) {
            interactiveOnboardingStep.value = ChildInteractiveOnboardingStep.SUBMIT_TASK
        }
    }

    // This runs on first composition and on each new refreshVersion. Blocking reads go to
    // Dispatchers.IO and the results are written to state back on the effect's dispatcher.
    LaunchedEffect(refreshVersion) {
        val environment = withContext(Dispatchers.IO) {
            EnvironmentRefresh(
                applications = repository.load(),
                usageAccessGranted = usageAccessManager.isGranted(),
                accessibilityGranted = accessibilityManager.isGranted(),
                deviceDiagnostics = diagnosticsRepository.load(),
            )
        }
        snapshot.value = environment.applications
        isUsageAccessGranted.value = environment.usageAccessGranted
        isAccessibilityGranted.value = environment.accessibilityGranted
        // Notification permission is re-read here rather than inside the IO block.
        isNotificationPermissionGranted.value = notificationPermissionManager.isGranted()
        deviceDiagnostics.value = environment.deviceDiagnostics

        // The selection prefers the current choice, then the stored package, then the first listed
        // app. For example, if the stored package is no longer installed, the first app is chosen,
        // and an empty list gives null.
        val restoredPackageName = selectedApplication.value?.packageName ?: persistentState?.selectedPackageName
        val initialSelectedApplication =
            environment.applications.applications.firstOrNull { it.packageName == restoredPackageName }
                ?: environment.applications.applications.firstOrNull()
        selectedApplication.value = initialSelectedApplication

        // Saving here records the selected package, which may have just changed.
        if (persistenceHealthy) {
            persistState()
        }
    }

    // Reconciles foreground time of the active session since the usage cursor; UsageEvents-derived
    // seconds flow into [recordUsage], which is the only path that debits the session.
    LaunchedEffect(refreshVersion, isUsageAccessGranted.value, isAccessibilityGranted.value, activeSession.value?.id) {
        val session = activeSession.value ?: return@LaunchedEffect
        // Reserved or paused sessions return before any read, and the cursor is left where it was.
        if (session.status != SessionStatus.ACTIVE) return@LaunchedEffect
        // Without usage access nothing is debited, and any soft-control limit is removed.
        if (!isUsageAccessGranted.value) {
            SoftControlRuntime.clear()
            return@LaunchedEffect
        }

        val windowStart = usageCursor.value ?: return@LaunchedEffect
        val nowMillis = System.currentTimeMillis()
        // A clock that moved backwards would give a negative window. The window restarts at now,
        // the target is assumed not foreground, and nothing is debited on this run.
        if (nowMillis < windowStart) {
            usageCursor.value = nowMillis
            targetForegroundAtCursor.value = false
            message.value = "Системное время изменилось; окно учёта начато заново"
            if (persistenceHealthy) {
                persistState()
            }
            return@LaunchedEffect
        }
        val usageSnapshot = withContext(Dispatchers.IO) {
            usageEventsRepository.snapshot(session, windowStart, nowMillis)
        }
        // On a read error the cursor is not advanced, so the next run asks again from the same
        // windowStart.
        if (usageSnapshot.errorMessage != null) {
            message.value = "Не удалось прочитать UsageEvents: ${usageSnapshot.errorMessage}"
            return@LaunchedEffect
        }
        // The calculator returns the foreground state at the end of the window. We feed it back
        // as the initial foreground flag of the next call, so a target package that is already on
        // screen but with no fresh boundary event still accrues on the next reconciliation.
        val result = usageCalculator.calculate(
            events = usageSnapshot.transitions,
            windowStartMillis = windowStart,
            windowEndMillis = nowMillis,
            initiallyForeground = targetForegroundAtCursor.value,
        )

        // The cursor moves to now only after a successful calculation, so each millisecond of the
        // window is counted once.
        usageCursor.value = nowMillis
        targetForegroundAtCursor.value = result.foregroundAtEnd

        // The sub-second residue is carried over to the next reconciliation.
        val totalUsageMillis = usageRemainderMillis.longValue + result.usageMillis
        val usageSeconds = totalUsageMillis / 1_000L
        usageRemainderMillis.longValue = totalUsageMillis % 1_000L
        // When less than a full second has accumulated, the engine is not called and the session
        // object stays the same.
        val updated = if (usageSeconds > 0L) sessionEngine.recordUsage(session.id, usageSeconds) else session
        activeSession.value = updated
        wallet.value = initialWallet.snapshot()

        if (updated.status == SessionStatus.ACTIVE && isAccessibilityGranted.value) {
            // The runtime receives the app id and the budget in milliseconds, reduced by the
            // unbilled remainder and floored at 0. For example, 120 s remaining with 150 ms
            // carried gives 119,850 ms.
            SoftControlRuntime.configure(
                updated.applicationId,
                (updated.remainingSeconds * 1_000L - usageRemainderMillis.longValue)
                    .coerceAtLeast(0L),
            )
        } else {
            // When the session is no longer ACTIVE or accessibility is off, the limit is cleared.
            // The foreground flag is reset, so the next window starts with the target assumed off
            // screen.
            SoftControlRuntime.clear()
            targetForegroundAtCursor.value = false
        }

        if (usageSeconds > 0L) {
            message.value = "UsageEvents: учтено $usageSeconds сек. foreground-времени"
        }
        // Saving the advanced cursor and remainder keeps a restart from debiting the same window
        // twice.
        if (persistenceHealthy) {
            persistState()
        }
    }

    // The theme keeps the inherited colour scheme and replaces only primary, background and
    // surface, plus the typography.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = ChildInk,
            background = ChildBackground,
            surface = ChildSurface,
        ),
        typography = childFeltTypography,
    ) {
    // Home receives every state holder by reference, so it reads and writes the same state these
    // effects use. The arguments are positional and must stay in the order of Home's parameters.
    Home(
        interactiveOnboardingActive,
        initialCredentials,
        onInteractiveOnboardingComplete,
        celebrations,
        pendingStarKeys,
        childHomeSection,
        childHouseholdTab,
        householdAddRequested,
        deviceModuleProfile,
        taskWallet,
        starTarget,
        taskTarget,
        childScrollState,
        childNetworkAvailable,
        usageAccessManager,
        accessibilityManager,
        notificationPermissionManager,
        requestNotificationPermissionLauncher,
        context,
        refreshVersion,
        interactiveOnboardingStep,
        onReplayOnboarding,
        onDeviceDisconnected,
        onExitChildProfile,
        onOpenAdultSpace,
        diagnosticsRepository,
        hasOpenSession,
        persistenceHealthy,
        stateRepository,
        initialWallet,
        sessionEngine,
        tariff,
        repository,
        childProfile,
        parentActionNotice,
        isUsageAccessGranted,
        isAccessibilityGranted,
        isNotificationPermissionGranted,
        message,
        walletRefreshKey,
        interactiveOnboardingTaskState,
        diagnosticsVisible,
        persistenceError,
        snapshot,
        deviceDiagnostics,
        selectedApplication,
        activeSession,
        usageCursor,
        targetForegroundAtCursor,
        usageRemainderMillis,
        wallet,
    )
    }
}

/*
 * Lays out the child's workspace screen in Compose. A full-size Box stacks three layers: a
 * Scaffold, an optional onboarding coach, and a celebration overlay. The Scaffold's bottom bar
 * comes from ChildWorkspaceBottomBar, and its content goes to childWorkspaceBody together with the
 * Scaffold's inner padding. The caller owns every MutableState and both snapshot lists; these
 * composables read them through small helpers and write them back through remembered lambdas. The
 * celebration queue and pendingStarKeys are shared by the overlay and the navigation bar, so the
 * star balance in the bar can follow the animations that are still running.
 */

/**
 * Forwards its parameters unchanged into the bottom bar, the body, the coach and the overlay.
 * childWorkspaceBody takes them by position, so its argument order must match that function's
 * signature exactly.
 */
@Composable
private fun Home(
    onboardingActive: Boolean,
    credentials: DeviceCredentials,
    onInteractiveOnboardingComplete: () -> Unit,
    celebrations: SnapshotStateList<ChildCelebration>,
    pendingStarKeys: SnapshotStateList<String>,
    homeSectionState: MutableState<ChildHomeSection>,
    householdTabState: MutableState<ChildHouseholdTab>,
    householdAddRequestedState: MutableState<Boolean>,
    moduleProfileState: MutableState<DeviceModuleProfile>,
    walletSnapshotState: MutableState<DeviceWalletSnapshot?>,
    starTargetState: MutableState<Offset>,
    taskTargetState: MutableState<Offset>,
    scrollState: ScrollState,
    online: Boolean,
    usageAccessManager: UsageAccessManager,
    accessibilityManager: AccessibilitySettingsManager,
    notificationPermissionManager: NotificationPermissionManager,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    refreshTick: Int,
    onboardingStepState: MutableState<ChildInteractiveOnboardingStep>,
    onReplayOnboarding: (String?) -> Unit,
    onDeviceDisconnected: () -> Unit,
    onExitChildProfile: () -> Unit,
    onOpenAdultSpace: () -> Unit,
    diagnosticsRepository: DeviceDiagnosticsRepository,
    hasOpenSession: Boolean,
    persistenceHealthy: Boolean,
    prototypeRepository: PrototypeStateRepository,
    wallet: LocalWallet,
    engine: GameSessionEngine,
    tariff: Tariff,
    installedAppsRepository: InstalledApplicationsRepository,
    childProfile: MutableState<DeviceChildProfile?>,
    parentActionNotice: MutableState<String?>,
    usageAccessGranted: MutableState<Boolean>,
    accessibilityEnabled: MutableState<Boolean>,
    notificationsGranted: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    walletRefreshKey: MutableIntState,
    onboardingTaskState: MutableState<ChildOnboardingTaskState>,
    diagnosticsVisible: MutableState<Boolean>,
    persistenceError: MutableState<String?>,
    applicationsSnapshot: MutableState<ApplicationsSnapshot?>,
    deviceDiagnostics: MutableState<DeviceDiagnosticsSnapshot?>,
    selectedApplication: MutableState<InstalledApplicationItem?>,
    activeSession: MutableState<GameSession?>,
    usageCursor: MutableState<Long?>,
    targetForegroundAtCursor: MutableState<Boolean>,
    usageRemainderMillis: MutableLongState,
    walletState: MutableState<WalletSnapshot>,
) {
    // A Box draws later children above earlier ones, so the coach sits over the Scaffold and the
    // celebration overlay is drawn on top of everything.
    Box(modifier = Modifier.fillMaxSize()) {
        // The padding passed to the content lambda reserves room for the bottom bar. It goes to
        // childWorkspaceBody as the last argument so the body is not drawn underneath the
        // navigation bar.
        Scaffold(
            bottomBar = {
                ChildWorkspaceBottomBar(
                    celebrations,
                    pendingStarKeys,
                    homeSectionState,
                    householdTabState,
                    householdAddRequestedState,
                    moduleProfileState,
                    walletSnapshotState,
                    starTargetState,
                    taskTargetState,
                )
            },
            containerColor = ChildBackground,
        ) { padding ->
            childWorkspaceBody(
                scrollState,
                homeSectionState,
                online,
                onboardingActive,
                usageAccessManager,
                accessibilityManager,
                notificationPermissionManager,
                notificationPermissionLauncher,
                context,
                credentials,
                refreshTick,
                householdTabState,
                moduleProfileState,
                walletSnapshotState,
                onboardingStepState,
                onReplayOnboarding,
                onDeviceDisconnected,
                onExitChildProfile,
                onOpenAdultSpace,
                diagnosticsRepository,
                hasOpenSession,
                persistenceHealthy,
                prototypeRepository,
                wallet,
                engine,
                tariff,
                installedAppsRepository,
                childProfile,
                parentActionNotice,
                usageAccessGranted,
                accessibilityEnabled,
                notificationsGranted,
                statusMessage,
                walletRefreshKey,
                householdAddRequestedState,
                onboardingTaskState,
                celebrations,
                diagnosticsVisible,
                persistenceError,
                applicationsSnapshot,
                deviceDiagnostics,
                selectedApplication,
                activeSession,
                usageCursor,
                targetForegroundAtCursor,
                usageRemainderMillis,
                walletState,
                padding,
            )
        }
        // The onboarding coach is hidden while the shopping section shows its own add bar.
        if (onboardingActive && readHomeSection(homeSectionState) != ChildHomeSection.SHOPPING) {
            // The current step and task are read from their states on each recomposition. The same
            // onInteractiveOnboardingComplete lambda is passed for both callbacks, so either action on the
            // coach runs the same code.
            ChildInteractiveOnboardingCoach(
                readOnboardingStep(onboardingStepState),
                readOnboardingTask(onboardingTaskState),
                credentials.childAgeGroup,
                onInteractiveOnboardingComplete,
                onInteractiveOnboardingComplete,
                Modifier.align(Alignment.BottomCenter).padding(horizontal = 12.dp, vertical = 104.dp),
            )
        }
        // Only the head of the celebration queue is shown, and firstOrNull passes null when the
        // queue is empty. The two offsets are positions stored by the navigation bar's callbacks.
        // Both handlers are wrapped in remember, so they keep the list instances captured on the
        // first composition.
        ChildCelebrationOverlay(
            celebrations.firstOrNull(),
            readOffset(starTargetState),
            readOffset(taskTargetState),
            remember {
                { celebration: ChildCelebration ->
                    // Track star awards that are being animated so the displayed balance accounts for them.
                    if (celebration is ChildCelebration.StarsAdded) {
                        // This check keeps each key at most once in pendingStarKeys, so a
                        // StarsAdded celebration reported twice is still counted as one pending
                        // award.
                        if (!pendingStarKeys.contains(celebration.key)) {
                            // Adding the key makes the navigation bar recompose, because it reads
                            // pendingStarKeys while computing the displayed balance.
                            pendingStarKeys.add(celebration.key)
                        }
                    }
                }
            },
            remember {
                { key: String ->
                    if (celebrations.firstOrNull()?.key == key) {
                        // The head is removed only when its key matches the finished one. For
                        // example, with queue [A, B], finishing B leaves the queue unchanged but
                        // still clears B from the pending keys.
                        celebrations.removeAt(0)
                    }
                    // This runs whether or not the head matched, so a finished key never stays
                    // pending. Removing a key that is not in the list changes nothing.
                    pendingStarKeys.remove(key)
                }
            },
        )
    }
}

/**
 * Builds the Scaffold's bottom bar. In the SHOPPING section the household add bar is stacked above
 * the navigation bar; in every other section only the navigation bar appears.
 */
@Composable
private fun ChildWorkspaceBottomBar(
    celebrations: SnapshotStateList<ChildCelebration>,
    pendingStarKeys: SnapshotStateList<String>,
    homeSectionState: MutableState<ChildHomeSection>,
    householdTabState: MutableState<ChildHouseholdTab>,
    householdAddRequestedState: MutableState<Boolean>,
    moduleProfileState: MutableState<DeviceModuleProfile>,
    walletSnapshotState: MutableState<DeviceWalletSnapshot?>,
    starTargetState: MutableState<Offset>,
    taskTargetState: MutableState<Offset>,
) {
    // Top-aligned and start-aligned, so the add bar, when present, sits directly above the
    // navigation bar.
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // Switching away from SHOPPING drops the add bar on the next recomposition, since this
        // condition reads homeSectionState directly.
        if (readHomeSection(homeSectionState) == ChildHomeSection.SHOPPING) {
            // The callback only ever sets householdAddRequestedState to true. The remembered lambda
            // keeps the state object it captured on first composition.
            ChildHouseholdAddBar(
                readHouseholdTab(householdTabState),
                remember { { setFlag(householdAddRequestedState, true) } },
            )
        }
        // The balance starts from the spendable stars in the wallet snapshot and is adjusted by
        // displayedStarBalanceForCelebrations using the queued celebrations and the pending keys.
        // toSet copies the pending keys into a plain set on every recomposition. The two offset
        // callbacks store the positions the overlay reads. The section callback writes
        // homeSectionState, which also controls the add bar and the coach.
        ChildNavigationBar(
            readHomeSection(homeSectionState),
            readModuleProfile(moduleProfileState),
            displayedStarBalanceForCelebrations(
                childSpendableStars(readDeviceWallet(walletSnapshotState)),
                celebrations,
                pendingStarKeys.toSet(),
            ),
            remember { { offset: Offset -> setCelebrationOffset(starTargetState, offset) } },
            remember { { offset: Offset -> setCelebrationOffset(taskTargetState, offset) } },
            remember { { section: ChildHomeSection -> setHomeSection(homeSectionState, section) } },
        )
    }
}

/*
 * Renders the scrollable body of the child home screen: a greeting header, a title and description
 * for each section, offline, parent and required-access notices, the integration card and, on the
 * today section with diagnostics switched on, a debug panel for diagnostics, app choice, wallet
 * and sessions. The caller owns every piece of state and passes it in as Compose state holders.
 * This composable reads them to choose what to draw and writes them back from click handlers and
 * card callbacks, which triggers recomposition. Session work goes through onAppPicked,
 * purchaseSession, startSession, launchApp and finishSession, each given the same
 * holders. The order of those steps is enforced only by button enablement.
 */

// Scrollable content of the child workspace scaffold: header, section texts, notices,
// the integration card and, on the "today" section, the diagnostics and session controls.
@Composable
private fun childWorkspaceBody(
    scrollState: ScrollState,
    selectedSection: MutableState<ChildHomeSection>,
    online: Boolean,
    interactiveOnboardingActive: Boolean,
    usageAccessManager: UsageAccessManager,
    accessibilitySettingsManager: AccessibilitySettingsManager,
    notificationPermissionManager: NotificationPermissionManager,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    credentials: DeviceCredentials,
    integrationVersion: Int,
    householdTab: MutableState<ChildHouseholdTab>,
    moduleProfile: MutableState<DeviceModuleProfile>,
    walletSnapshot: MutableState<DeviceWalletSnapshot?>,
    onboardingStep: MutableState<ChildInteractiveOnboardingStep>,
    onReplayOnboarding: (String?) -> Unit,
    onDeviceDisconnected: () -> Unit,
    onExitChildProfile: () -> Unit,
    onOpenAdultSpace: () -> Unit,
    diagnosticsRepository: DeviceDiagnosticsRepository,
    hasOpenSession: Boolean,
    purchasesEnabled: Boolean,
    prototypeStateRepository: PrototypeStateRepository,
    wallet: LocalWallet,
    engine: GameSessionEngine,
    tariff: Tariff,
    applicationsRepository: InstalledApplicationsRepository,
    childProfile: MutableState<DeviceChildProfile?>,
    parentActionNotice: MutableState<String?>,
    usageAccessGranted: MutableState<Boolean>,
    accessibilityEnabled: MutableState<Boolean>,
    notificationsGranted: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    walletRefreshKey: MutableIntState,
    householdAddRequested: MutableState<Boolean>,
    onboardingTaskState: MutableState<ChildOnboardingTaskState>,
    celebrations: SnapshotStateList<ChildCelebration>,
    diagnosticsVisible: MutableState<Boolean>,
    persistenceError: MutableState<String?>,
    applicationsSnapshot: MutableState<ApplicationsSnapshot?>,
    deviceDiagnostics: MutableState<DeviceDiagnosticsSnapshot?>,
    selectedApplication: MutableState<InstalledApplicationItem?>,
    gameSession: MutableState<GameSession?>,
    usageCursor: MutableState<Long?>,
    targetForegroundAtCursor: MutableState<Boolean>,
    usageRemainderMillis: MutableLongState,
    walletState: MutableState<WalletSnapshot>,
    contentPadding: PaddingValues,
) {
    // Only the placement of the scroll relative to the scaffold's contentPadding depends on the
    // section. The inner 12/14 dp padding always sits inside the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .feltTexture()
            .then(
                if (selectedSection.value == ChildHomeSection.SHOPPING) {
                    // Padding comes before the scroll, so the scaffold insets stay fixed and the
                    // shopping content scrolls inside them.
                    Modifier.padding(contentPadding).verticalScroll(scrollState)
                } else {
                    // The scroll comes before the padding, so the inset space becomes part of the
                    // scrolled content and moves with it.
                    Modifier.verticalScroll(scrollState).padding(contentPadding)
                },
            )
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The avatar has a fixed 42 dp size, and weight(1f) gives the text column all remaining
        // width so a long greeting ellipsizes instead of pushing the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChildAvatar(childProfile.value, 42.dp)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // A profile with a display name such as "Маша" yields "Привет, Маша!". A null
                // profile or a null name falls back to the fixed title. The text is kept to one
                // line.
                Text(
                    text = childProfile.value?.displayName?.let { "Привет, $it!" }
                        ?: "ВремяДел",
                    style =
                        MaterialTheme.typography.headlineSmall.copy(
                            fontFamily = ChildFeltFont,
                            fontSize = 21.sp,
                            lineHeight = 24.sp,
                        ),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle is skipped on the today section. The TODAY branch inside the when
                // below only keeps it exhaustive and is never reached here.
                if (selectedSection.value != ChildHomeSection.TODAY) {
                    Text(
                        text = when (selectedSection.value) {
                            ChildHomeSection.TASKS -> "Твои дела"
                            ChildHomeSection.SHOPPING -> "Покупки"
                            ChildHomeSection.GAMES -> "Выбери приложение"
                            ChildHomeSection.SUPPORT -> "Напиши нам"
                            ChildHomeSection.TODAY -> ""
                        },
                        style = MaterialTheme.typography.headlineMedium,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        // Today and shopping get no description line. Their shared empty-string branch exists only
        // so the when stays exhaustive.
        if (selectedSection.value != ChildHomeSection.TODAY &&
            selectedSection.value != ChildHomeSection.SHOPPING
        ) {
            Text(
                text = when (selectedSection.value) {
                    ChildHomeSection.TASKS -> "Здесь всё, что можно сделать сейчас"
                    ChildHomeSection.GAMES -> "Трать заработанные звёзды так, как хочется тебе"
                    ChildHomeSection.SUPPORT -> "Проблема или идея — мы прочитаем и ответим"
                    ChildHomeSection.SHOPPING, ChildHomeSection.TODAY -> ""
                },
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.85f),
            )
        }

        // The online flag comes from the caller. The same value also goes to the integration card
        // below.
        if (!online) {
            ChildOfflineNotice()
        }
        // The notice shows for as long as the holder is non-null. The parent settings result in
        // the support section sets it.
        parentActionNotice.value?.let { message ->
            ChildParentActionNotice(message)
        }

        // The three current flags are passed so the notice can show which access is still missing.
        // Each callback reports into statusMessage only when the settings screen could not be
        // opened, meaning openSettings returned false.
        if (!interactiveOnboardingActive) {
            ChildRequiredAccessNotice(
                usageAccessGranted.value,
                accessibilityEnabled.value,
                notificationsGranted.value,
                {
                    if (!usageAccessManager.openSettings()) {
                        statusMessage.value = "Не удалось открыть настройки статистики приложений"
                    }
                },
                {
                    if (!accessibilitySettingsManager.openSettings()) {
                        statusMessage.value = "Не удалось открыть настройки мягкого контроля"
                    }
                },
                {
                    // When the runtime permission can still be requested, the system dialog is
                    // launched through the caller's launcher, and the caller handles the result.
                    // Otherwise the app falls back to the notification settings screen.
                    if (notificationPermissionManager.shouldRequestPermission()) {
                        notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                    } else if (!notificationPermissionManager.openSettings()) {
                        statusMessage.value = "Не удалось открыть настройки уведомлений"
                    }
                },
            )
        }

        // Only the two task steps of interactive onboarding map to an action the card should
        // prompt. Every other step gives null, which means no prompt.
        val onboardingAction =
            when (onboardingStep.value) {
                ChildInteractiveOnboardingStep.START_TASK -> DeviceTaskAction.START
                ChildInteractiveOnboardingStep.SUBMIT_TASK -> DeviceTaskAction.SUBMIT
                else -> null
            }

        // Values are read now and passed with setter lambdas, so the card drives navigation,
        // profile, module, wallet and onboarding state through this screen's holders. Passing
        // walletRefreshKey as a plain int means each bump changes an argument the card sees. The
        // onboarding prompt is passed only while interactive onboarding is active. A completed task action
        // advances the step through childOnboardingStepAfterTaskAction using the action's name.
        DeviceIntegrationCard(
            context,
            credentials,
            integrationVersion,
            online,
            walletRefreshKey.intValue,
            selectedSection.value,
            householdTab.value,
            { householdTab.value = it },
            householdAddRequested.value,
            { householdAddRequested.value = false },
            { selectedSection.value = it },
            { profile -> childProfile.value = profile },
            { moduleProfile.value = it },
            { snapshot -> walletSnapshot.value = snapshot },
            if (interactiveOnboardingActive) onboardingAction else null,
            { onboardingTaskState.value = it },
            { action ->
                onboardingStep.value = childOnboardingStepAfterTaskAction(onboardingStep.value, action.name)
            },
            { replayOnboarding(onReplayOnboarding, credentials, childProfile) },
            { events ->
                // Only celebrations whose key is not shown yet are appended.
                val knownKeys = celebrations.mapTo(LinkedHashSet()) { it.key }
                // Keys are collected once into a set before adding, so each incoming event costs
                // one hash lookup instead of a scan of the list.
                celebrations.addAll(events.filter { !knownKeys.contains(it.key) })
            },
            onDeviceDisconnected,
        )

        // Only the support section offers parent settings, behind the divider.
        if (selectedSection.value == ChildHomeSection.SUPPORT) {
            HorizontalDivider(color = Color.White.copy(alpha = 0.28f))
            // On a result, incrementing walletRefreshKey changes the value passed to the
            // integration card, and the notice text depends on result.synchronized. True means the
            // family was updated. False means the change is only on this phone and will be sent
            // when the network is back.
            ParentSettingsAccessButton(
                { result ->
                    walletRefreshKey.intValue = walletRefreshKey.intValue + 1
                    parentActionNotice.value =
                        if (result.synchronized) {
                            "∞ Безлимит включён"
                        } else {
                            "∞ Безлимит включён на этом телефоне. Отправим изменение семье, когда появится интернет."
                        }
                },
                onExitChildProfile,
                Modifier.fillMaxWidth(),
            )
            // The hint is static text. The PIN check itself happens in ParentSettingsAccessButton
            // or onExitChildProfile, not here.
            Text(
                text = "При каждом открытии понадобится PIN взрослого.",
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The debug panel needs both the today section and diagnosticsVisible. The button
        // calls onOpenAdultSpace, so the caller decides how the flag changes.
        if (selectedSection.value == ChildHomeSection.TODAY && diagnosticsVisible.value) {
            OutlinedButton(
                onClick = onOpenAdultSpace,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Перейти в пространство взрослых")
            }
            // The settings callbacks mirror those of the required-access notice but write
            // different failure texts to statusMessage.
            DiagnosticsCard(
                usageAccessGranted.value,
                accessibilityEnabled.value,
                persistenceError.value,
                applicationsSnapshot.value,
                {
                    if (!usageAccessManager.openSettings()) {
                        statusMessage.value = "Не удалось открыть настройки Usage Access"
                    }
                },
                {
                    if (!accessibilitySettingsManager.openSettings()) {
                        statusMessage.value = "Не удалось открыть настройки Accessibility"
                    }
                },
            )
            // The last callback copies the report through copyDiagnosticsReport, which gets the
            // repository, the snapshot holder and statusMessage.
            DeviceDiagnosticsCard(
                deviceDiagnostics.value,
                {
                    if (!diagnosticsRepository.openBatterySettings()) {
                        statusMessage.value = "Не удалось открыть настройки батареи"
                    }
                },
                {
                    if (!diagnosticsRepository.openAppDetails()) {
                        statusMessage.value = "Не удалось открыть карточку приложения"
                    }
                },
                { copyDiagnosticsReport(diagnosticsRepository, deviceDiagnostics, statusMessage) },
            )
            // Choosing an app is disabled while hasOpenSession. onAppPicked gets the session
            // holders, the usage cursor fields and the persistence error along with the selection.
            ApplicationsCard(
                applicationsSnapshot.value,
                selectedApplication.value,
                !hasOpenSession,
                { application ->
                    onAppPicked(
                        purchasesEnabled,
                        selectedApplication,
                        prototypeStateRepository,
                        wallet,
                        engine,
                        gameSession,
                        usageCursor,
                        targetForegroundAtCursor,
                        usageRemainderMillis,
                        persistenceError,
                        statusMessage,
                        application,
                    )
                },
            )
            // Both cards only display the current wallet and session. Changes to them come from
            // the session helpers called by the buttons below.
            WalletCard(walletState.value)
            SessionCard(gameSession.value, selectedApplication.value)
            // statusMessage is the shared sink for every failure and result text set anywhere on
            // this screen, shown unformatted.
            Text(statusMessage.value)
            // Buying needs purchases enabled, no busy work and a selected app. The 600L amount
            // travels with the ten-minute label, which fits a count in seconds.
            Button(
                onClick = {
                    purchaseSession(
                        selectedApplication,
                        engine,
                        tariff,
                        wallet,
                        purchasesEnabled,
                        gameSession,
                        walletState,
                        statusMessage,
                        prototypeStateRepository,
                        usageCursor,
                        targetForegroundAtCursor,
                        usageRemainderMillis,
                        persistenceError,
                        600L,
                        "10 минут",
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = purchasesEnabled && !hasOpenSession && selectedApplication.value != null,
            ) {
                // The label ends with a trailing space and StarAmount follows it in an inner Row.
                // Start arrangement and vertical centering keep the 28 dp star figure level with
                // the text, so the row reads as a sentence ending in a price of 10.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Купить 10 минут за ")
                    StarAmount(amount = 10, size = 28.dp)
                }
            }
            // This is the same purchase path with 30L and the thirty-second label. Only the amount
            // and the label differ from the button above.
            OutlinedButton(
                onClick = {
                    purchaseSession(
                        selectedApplication,
                        engine,
                        tariff,
                        wallet,
                        purchasesEnabled,
                        gameSession,
                        walletState,
                        statusMessage,
                        prototypeStateRepository,
                        usageCursor,
                        targetForegroundAtCursor,
                        usageRemainderMillis,
                        persistenceError,
                        30L,
                        "30 секунд",
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = purchasesEnabled && !hasOpenSession && selectedApplication.value != null,
            ) {
                // Uses the same layout as the ten-minute button, but the price is 1 and the label
                // names a 30-second test purchase.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Купить 30 секунд для теста за ")
                    StarAmount(amount = 1, size = 28.dp)
                }
            }
            // Start needs both accesses and a session in RESERVED or PAUSED. With no session, the
            // status is null, which is not in the set, so the button stays disabled.
            Button(
                onClick = {
                    startSession(
                        engine,
                        wallet,
                        purchasesEnabled,
                        gameSession,
                        walletState,
                        usageCursor,
                        targetForegroundAtCursor,
                        usageRemainderMillis,
                        statusMessage,
                        prototypeStateRepository,
                        selectedApplication,
                        persistenceError,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = usageAccessGranted.value &&
                    accessibilityEnabled.value &&
                    gameSession.value?.status in setOf(SessionStatus.RESERVED, SessionStatus.PAUSED),
            ) {
                Text("Запустить сессию")
            }
            // Opening the app needs both accesses, an ACTIVE session and a selected app.
            // launchApp reports its outcome through statusMessage.
            Button(
                onClick = { launchApp(applicationsRepository, selectedApplication, statusMessage) },
                modifier = Modifier.fillMaxWidth(),
                enabled = usageAccessGranted.value &&
                    accessibilityEnabled.value &&
                    gameSession.value?.status == SessionStatus.ACTIVE &&
                    selectedApplication.value != null,
            ) {
                Text("Открыть выбранное приложение")
            }
            // End is allowed for a reserved, active or paused session. With no session or any
            // other status, the button is disabled.
            Button(
                onClick = {
                    finishSession(
                        engine,
                        wallet,
                        purchasesEnabled,
                        gameSession,
                        walletState,
                        statusMessage,
                        prototypeStateRepository,
                        selectedApplication,
                        usageCursor,
                        targetForegroundAtCursor,
                        usageRemainderMillis,
                        persistenceError,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = gameSession.value?.status in
                    setOf(SessionStatus.RESERVED, SessionStatus.ACTIVE, SessionStatus.PAUSED),
            ) {
                Text("Завершить и рассчитать")
            }
            // The explanatory text is fixed and is shown only in the debug panel, after the
            // session controls.
            Text(
                text = "Foreground-время читается из UsageEvents и сверяется при возврате. Accessibility использует только имя активного пакета и возвращает на Home при исчерпании лимита.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/*
 * Keeps a child's purchased game session in step between the domain engines, Compose state holders
 * and disk storage. Small accessors read or write single Compose state values. persistState builds
 * one PrototypePersistentState from the wallet and session-engine exports and the active-session
 * fields, then saves it through the repository. purchaseSession buys a session for the selected
 * app and updates the session, wallet and notice state in that order. Only then, if
 * persistAfterPurchase is true, does it call persistState, so the snapshot already holds the new
 * session id.
 */

/**
 * Each accessor does one read of value, longValue or intValue, or one write of value. A read made
 * during composition or inside a snapshot observer registers that state as a dependency, just like
 * reading the property directly.
 */
private fun readApplicationsSnapshot(state: MutableState<ApplicationsSnapshot?>): ApplicationsSnapshot? = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDiagnostics(state: MutableState<DeviceDiagnosticsSnapshot?>): DeviceDiagnosticsSnapshot? = state.value

private fun readSelectedApp(state: MutableState<InstalledApplicationItem?>): InstalledApplicationItem? = state.value

private fun readWalletSnapshot(state: MutableState<WalletSnapshot>): WalletSnapshot = state.value

private fun readGameSession(state: MutableState<GameSession?>): GameSession? = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readUsageCursor(state: MutableState<Long?>): Long? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readLongValue(state: MutableLongState): Long = state.longValue

private fun readHomeSection(state: MutableState<ChildHomeSection>): ChildHomeSection = state.value

private fun readHouseholdTab(state: MutableState<ChildHouseholdTab>): ChildHouseholdTab = state.value

private fun readChildProfile(state: MutableState<DeviceChildProfile?>): DeviceChildProfile? = state.value

private fun readModuleProfile(state: MutableState<DeviceModuleProfile>): DeviceModuleProfile = state.value

private fun readDeviceWallet(state: MutableState<DeviceWalletSnapshot?>): DeviceWalletSnapshot? = state.value

private fun readIntValue(state: MutableIntState): Int = state.intValue

private fun readOffset(state: MutableState<Offset>): Offset = state.value

private fun readOnboardingStep(state: MutableState<ChildInteractiveOnboardingStep>): ChildInteractiveOnboardingStep = state.value

private fun readOnboardingTask(state: MutableState<ChildOnboardingTaskState>): ChildOnboardingTaskState = state.value

private fun setSelectedApp(state: MutableState<InstalledApplicationItem?>, item: InstalledApplicationItem) {
    state.value = item
}

private fun setWalletSnapshot(state: MutableState<WalletSnapshot>, snapshot: WalletSnapshot) {
    state.value = snapshot
}

private fun setSession(state: MutableState<GameSession?>, session: GameSession) {
    state.value = session
}

private fun setStatusMessage(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setPersistenceError(state: MutableState<String?>, text: String) {
    state.value = text
}

private fun setUsageCursor(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setUsageRemainder(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun setHomeSection(state: MutableState<ChildHomeSection>, section: ChildHomeSection) {
    state.value = section
}

private fun setCelebrationOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

/**
 * The packageName default is evaluated at call time from selectedApp and can be overridden.
 * purchaseSession passes the package it captured at the start, so the snapshot names the app that
 * was actually purchased.
 */
private fun persistState(
    repository: PrototypeStateRepository,
    walletEngine: LocalWallet,
    sessionEngine: GameSessionEngine,
    selectedApp: MutableState<InstalledApplicationItem?>,
    session: MutableState<GameSession?>,
    usageCursor: MutableState<Long?>,
    targetForegroundAtCursor: MutableState<Boolean>,
    usageRemainderMillis: MutableLongState,
    persistenceError: MutableState<String?>,
    notice: MutableState<String>,
    packageName: String? = readSelectedApp(selectedApp)?.packageName,
) {
    // The three holders after the session are the usage cursor, the foreground flag at the cursor
    // and the sub-second remainder, saved with the wallet and engine as one snapshot.
    // currentSessionId is null whenever no session is held in state.
    val saved = repository.save(
        PrototypePersistentState(
            walletState = walletEngine.exportState(),
            sessionEngineState = sessionEngine.exportState(),
            currentSessionId = readGameSession(session)?.id,
            selectedPackageName = packageName,
            usageCursorMillis = readUsageCursor(usageCursor),
            targetForegroundAtCursor = readFlag(targetForegroundAtCursor),
            usageRemainderMillis = readLongValue(usageRemainderMillis),
            savedAtEpochMillis = System.currentTimeMillis(),
        ),
    )
    // save reports failure as false rather than throwing. On failure the in-memory state is kept,
    // and both the error text and the user notice are set. The notice write replaces any earlier
    // notice, such as the reservation message set just before this call.
    if (!saved) {
        setPersistenceError(persistenceError, "Не удалось записать snapshot на диск")
        setStatusMessage(notice, "Не удалось сохранить локальное состояние; новые покупки отключены")
    }
}

/**
 * Purchases a session for the currently selected app. The engine outcome is turned into either
 * updated session and wallet state or a failure notice.
 */
private fun purchaseSession(
    selectedApp: MutableState<InstalledApplicationItem?>,
    sessionEngine: GameSessionEngine,
    tariff: Tariff,
    walletEngine: LocalWallet,
    persistAfterPurchase: Boolean,
    session: MutableState<GameSession?>,
    wallet: MutableState<WalletSnapshot>,
    notice: MutableState<String>,
    repository: PrototypeStateRepository,
    usageCursor: MutableState<Long?>,
    targetForegroundAtCursor: MutableState<Boolean>,
    usageRemainderMillis: MutableLongState,
    persistenceError: MutableState<String?>,
    durationSeconds: Long,
    reservedLabel: String,
) {
    // requireNotNull sits outside runCatching. A missing selection therefore throws
    // IllegalArgumentException to the caller instead of becoming a notice.
    val app = requireNotNull(readSelectedApp(selectedApp))
    // Any exception from purchase is caught here and routed to onFailure. When the exception has
    // no message, a fixed fallback notice text is shown instead.
    runCatching {
        // Each call builds a fresh requestId from the package name and a random UUID, so a
        // repeated tap yields a new id. confirmedAtEpochSeconds uses integer division, so 5123 ms
        // becomes 5 s.
        sessionEngine.purchase(
            idempotencyKey = "demo-purchase:${app.packageName}:${UUID.randomUUID()}",
            applicationId = app.packageName,
            deviceId = "local-device",
            tariff = tariff,
            durationSeconds = durationSeconds,
            nowEpochSeconds = System.currentTimeMillis() / 1000,
        )
    }
        .fold(
            onSuccess = { purchased ->
                setSession(session, purchased)
                setWalletSnapshot(wallet, walletEngine.snapshot())
                setStatusMessage(
                    notice,
                    "Для ${app.label} зарезервировано $reservedLabel",
                )
                // Snapshot is written only when persistence is still available.
                if (persistAfterPurchase) {
                    // This call must come after setSession. persistState reads the session
                    // from state, so calling it earlier would save the previous session id. If
                    // saving fails, the failure notice replaces the reservation notice set above.
                    persistState(
                        repository = repository,
                        walletEngine = walletEngine,
                        sessionEngine = sessionEngine,
                        selectedApp = selectedApp,
                        session = session,
                        usageCursor = usageCursor,
                        targetForegroundAtCursor = targetForegroundAtCursor,
                        usageRemainderMillis = usageRemainderMillis,
                        persistenceError = persistenceError,
                        notice = notice,
                        packageName = app.packageName,
                    )
                }
            },
            onFailure = { error ->
                setStatusMessage(
                    notice,
                    error.message ?: "Не удалось купить сессию",
                )
            },
        )
}

/*
 * Turns child-workspace button actions into calls on the session engine, wallet and app
 * repositories. Results go into Compose state holders and a status notice string. It also exposes
 * live network availability and two notice cards. Session handlers read the current session from
 * sessionState, replace it with what the engine returns, refresh the wallet snapshot, and
 * configure or clear SoftControlRuntime. When persistenceHealthy is true, each mutating handler ends
 * with persistState, so saving always sees the in-memory state already updated. The
 * network helper keeps a Boolean in step with default-network callbacks for as long as its
 * composable stays in composition.
 */

private fun replayOnboarding(
    onReplayOnboarding: (String?) -> Unit,
    credentials: DeviceCredentials,
    profile: MutableState<DeviceChildProfile?>,
) {
    // The loaded profile's age group wins. The group from credentials is used only when no profile
    // is held.
    onReplayOnboarding(readChildProfile(profile)?.ageGroup ?: credentials.childAgeGroup)
}

private fun copyDiagnosticsReport(
    repository: DeviceDiagnosticsRepository,
    diagnostics: MutableState<DeviceDiagnosticsSnapshot?>,
    notice: MutableState<String>,
) {
    // A missing snapshot and a false result from copyReport both lead to the failure notice. The
    // null-safe let yields null for a missing snapshot, and only true passes the == true check.
    val snapshot = readDiagnostics(diagnostics)
    setStatusMessage(
        notice,
        if (snapshot?.let(repository::copyReport) == true) {
            "Диагностический отчёт скопирован"
        } else {
            "Не удалось скопировать диагностический отчёт"
        },
    )
}

/**
 * The selection always updates in memory. Persisting happens only when persistenceHealthy is true, and
 * it passes the picked package name explicitly, so a pick made while it is false is not saved by this
 * call.
 */
private fun onAppPicked(
    persistenceHealthy: Boolean,
    selectedApp: MutableState<InstalledApplicationItem?>,
    repository: PrototypeStateRepository,
    wallet: LocalWallet,
    engine: GameSessionEngine,
    sessionState: MutableState<GameSession?>,
    usageCursor: MutableState<Long?>,
    targetForegroundAtCursor: MutableState<Boolean>,
    usageRemainderMillis: MutableLongState,
    persistenceError: MutableState<String?>,
    notice: MutableState<String>,
    item: InstalledApplicationItem,
) {
    setSelectedApp(selectedApp, item)
    if (persistenceHealthy) {
        persistState(
            repository = repository,
            walletEngine = wallet,
            sessionEngine = engine,
            selectedApp = selectedApp,
            session = sessionState,
            usageCursor = usageCursor,
            targetForegroundAtCursor = targetForegroundAtCursor,
            usageRemainderMillis = usageRemainderMillis,
            persistenceError = persistenceError,
            notice = notice,
            packageName = item.packageName,
        )
    }
}

private fun startSession(
    engine: GameSessionEngine,
    wallet: LocalWallet,
    persistenceHealthy: Boolean,
    sessionState: MutableState<GameSession?>,
    walletState: MutableState<WalletSnapshot>,
    usageCursor: MutableState<Long?>,
    targetForegroundAtCursor: MutableState<Boolean>,
    usageRemainderMillis: MutableLongState,
    notice: MutableState<String>,
    repository: PrototypeStateRepository,
    selectedApp: MutableState<InstalledApplicationItem?>,
    persistenceError: MutableState<String?>,
) {
    // One wall-clock reading feeds both the engine, in whole seconds, and usageCursor, in
    // milliseconds, so the two agree. For example, 125750 ms becomes 125 s for the engine.
    val now = System.currentTimeMillis()
    // requireNotNull throws IllegalArgumentException when no session is held, so this handler must
    // only run once a session exists.
    val started = engine.start(requireNotNull(readGameSession(sessionState)).id, now / 1000)
    setSession(sessionState, started)
    // The wallet snapshot is refreshed on both branches, since the expired branch tells the user
    // the reserve was returned.
    setWalletSnapshot(walletState, wallet.snapshot())
    // Only an ACTIVE result starts the local timer: the usage cursor is set to now, the foreground
    // flag is cleared and the remainder is reset to zero. Any other status clears the soft control and reports expiry instead.
    if (started.status == SessionStatus.ACTIVE) {
        setUsageCursor(usageCursor, now)
        setFlag(targetForegroundAtCursor, value = false)
        setUsageRemainder(usageRemainderMillis, 0L)
        // The control is tied to the session's applicationId. Its limit is remainingSeconds in
        // milliseconds, so 900 s becomes 900000 ms.
        SoftControlRuntime.configure(started.applicationId, started.remainingSeconds * 1000L)
        setStatusMessage(notice, "Сессия запущена — теперь откройте выбранное приложение")
    } else {
        SoftControlRuntime.clear()
        setStatusMessage(notice, "Срок активации сессии истёк, резерв возвращён")
    }
    if (persistenceHealthy) {
        persistState(repository, wallet, engine, selectedApp, sessionState, usageCursor, targetForegroundAtCursor, usageRemainderMillis, persistenceError, notice)
    }
}

private fun launchApp(
    repository: InstalledApplicationsRepository,
    selectedApp: MutableState<InstalledApplicationItem?>,
    notice: MutableState<String>,
) {
    // This throws when no app is selected. The notice shows the label, while the launch uses the
    // package name.
    val target = requireNotNull(readSelectedApp(selectedApp))
    val started = repository.launch(target.packageName)
    setStatusMessage(
        notice,
        if (started) "Открыто ${target.label}; время сверится при возврате" else "Не удалось открыть ${target.label}",
    )
}

private fun finishSession(
    engine: GameSessionEngine,
    wallet: LocalWallet,
    persistenceHealthy: Boolean,
    sessionState: MutableState<GameSession?>,
    walletState: MutableState<WalletSnapshot>,
    notice: MutableState<String>,
    repository: PrototypeStateRepository,
    selectedApp: MutableState<InstalledApplicationItem?>,
    usageCursor: MutableState<Long?>,
    targetForegroundAtCursor: MutableState<Boolean>,
    usageRemainderMillis: MutableLongState,
    persistenceError: MutableState<String?>,
) {
    // The finished session replaces the held one. SoftControlRuntime is cleared right after so its
    // limit no longer applies, and the wallet is re-read so the returned remainder shows up.
    setSession(sessionState, engine.finish(requireNotNull(readGameSession(sessionState)).id))
    SoftControlRuntime.clear()
    setWalletSnapshot(walletState, wallet.snapshot())
    setStatusMessage(notice, "Сессия завершена, остаток резерва возвращён")
    if (persistenceHealthy) {
        persistState(repository, wallet, engine, selectedApp, sessionState, usageCursor, targetForegroundAtCursor, usageRemainderMillis, persistenceError, notice)
    }
}

/**
 * Returns whether a validated network is present, recomputing it on every default-network callback
 * while this stays in composition.
 */
@Composable
private fun rememberChildNetworkAvailable(context: Context): Boolean {
    val connectivity = remember(context) { context.getSystemService(ConnectivityManager::class.java)!! }
    val scope = rememberCoroutineScope()
    // The value is seeded synchronously from the current network, so the first frame is right
    // before any callback arrives. It is keyed on connectivity, so a new manager resets it.
    var available by remember(connectivity) { mutableStateOf(connectivity.hasValidatedNetwork()) }
    DisposableEffect(connectivity) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks run off the main thread, so the state write is posted through
                // the composition's scope on the main dispatcher. Using immediate skips an extra
                // dispatch when the code is already on main.
                scope.launch(context = Dispatchers.Main.immediate) {
                    available = connectivity.hasValidatedNetwork()
                }
            }

            override fun onLost(network: Network) {
                scope.launch(context = Dispatchers.Main.immediate) {
                    available = connectivity.hasValidatedNetwork()
                }
            }

            // Capability changes count because a network can become available before it is
            // validated. Every event re-queries the manager rather than reading the capabilities
            // passed in.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                scope.launch(context = Dispatchers.Main.immediate) {
                    available = connectivity.hasValidatedNetwork()
                }
            }
        }
        // A failure to register is caught and the flag stays false. This keeps onDispose from
        // unregistering a callback that was never registered, which the platform would reject by
        // throwing.
        val registered = runCatching { connectivity.registerDefaultNetworkCallback(callback) }.isSuccess
        onDispose {
            if (registered) {
                connectivity.unregisterNetworkCallback(callback)
            }
        }
    }
    return available
}

@Composable
private fun ChildOfflineNotice() {
    // This is a full-width rounded card whose contentColor becomes the default color for
    // OfflineNoticeContent inside it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFFFFF3C4),
        contentColor = Color(0xFF5E4815),
    ) {
        OfflineNoticeContent()
    }
}

/**
 * Padding of 14 by 11 dp and 2 dp spacing stack a bold heading over a bodySmall line. That line says
 * local features keep working and that new actions are sent once the connection returns.
 */
@Composable
private fun OfflineNoticeContent() {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Нет интернета", fontWeight = FontWeight.Bold)
        Text(
            "Всё на телефоне продолжает работать. Новые действия отправим, когда связь вернётся.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ChildParentActionNotice(
    text: String,
) {
    // Same card shape as the offline notice but with its own colors. The padding sits on the Text
    // because the Surface itself adds none.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFFE4F2EA),
        contentColor = Color(0xFF275B47),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/*
 * Draws the child home screen's bottom bar on a felt-textured strip, with an optional star balance
 * badge followed by one button per enabled section. The caller supplies the selected section, the
 * module profile and the star balance, and gets taps back through onSelect. Two callbacks report
 * the root-coordinate centers of the star badge and of the tasks button each time layout positions
 * them. The bar keeps no state of its own apart from the animated balance counter.
 */

// Bottom bar of the child home screen: the animated star balance badge (when rewards are
// enabled) followed by one button per section enabled in the module profile.
@Composable
fun ChildNavigationBar(
    selectedSection: ChildHomeSection,
    moduleProfile: DeviceModuleProfile = DeviceModuleProfile(),
    starBalance: Int,
    onStarTargetChanged: (Offset) -> Unit,
    onTaskTargetChanged: (Offset) -> Unit,
    onSelect: (ChildHomeSection) -> Unit,
) {
    // When starBalance changes, the shown number counts from its current value to the new one over
    // 720 ms instead of jumping. For example, going from 5 to 8 passes through 6 and 7 on screen.
    val displayedStarBalance by animateIntAsState(
        targetValue = starBalance,
        animationSpec = tween(durationMillis = 720, easing = FastOutSlowInEasing),
        label = "child-star-balance",
    )
    // Kept as a set only for membership checks. Button order comes from the fixed list below, not
    // from childHomeSections, and a returned section missing from that list gets no button.
    val enabledSections = childHomeSections(moduleProfile).toSet()
    // SHOPPING reuses the today color and SUPPORT reuses the star color, so those buttons share
    // fills with other parts of the screen.
    val items = listOf(
        ChildNavigationItem(ChildHomeSection.TODAY, "Сегодня", "⌂", ChildFeltColors.today),
        ChildNavigationItem(ChildHomeSection.TASKS, "Дела", "✓", ChildFeltColors.tasks),
        ChildNavigationItem(ChildHomeSection.GAMES, "Приложения", "▶", ChildFeltColors.games),
        ChildNavigationItem(ChildHomeSection.SHOPPING, "Покупки", "🛒", ChildFeltColors.today),
        ChildNavigationItem(ChildHomeSection.SUPPORT, "Помощь", "?", ChildFeltColors.star),
    ).filter { it.section in enabledSections }
    val shape = RoundedCornerShape(20.dp)
    Box(Modifier.fillMaxWidth().feltTexture().padding(horizontal = 8.dp, vertical = 7.dp)) {
        // Box stacks its children in order, so this translucent layer sits behind the row and,
        // moved down 3 dp, shows as a drop shadow.
        Box(Modifier.matchParentSize().offset(y = 3.dp).background(Color.Black.copy(alpha = 0.15f), shape))
        Row(
            Modifier.fillMaxWidth().background(ChildFeltColors.paper, shape).padding(4.dp).stitchedBorder(ChildFeltColors.stitch, 16.dp).padding(horizontal = 5.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only shown when rewards are enabled, so with rewards off onStarTargetChanged is
            // never called from here. Its callback passes the center of the badge's bounds in root
            // coordinates.
            if (moduleProfile.rewardsEnabled) Box(
                Modifier.onGloballyPositioned { coordinates -> onStarTargetChanged(coordinates.boundsInRoot().center) },
                contentAlignment = Alignment.Center,
            ) {
                // Same shadow technique as the outer bar, offset 2 dp with a matching 14 dp corner
                // radius.
                Box(Modifier.matchParentSize().offset(y = 2.dp).background(Color.Black.copy(alpha = 0.15f), RoundedCornerShape(14.dp)))
                Box(Modifier.background(ChildFeltColors.star, RoundedCornerShape(14.dp)).padding(5.dp)) {
                    Box(Modifier.stitchedBorder(Color.White.copy(alpha = 0.78f), 10.dp).padding(horizontal = 8.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
                        // Uses the animated value rather than starBalance, so the badge shows the
                        // count-up.
                        StarAmount(displayedStarBalance, size = 32.dp)
                    }
                }
            }
            items.forEach { item ->
                val selected = selectedSection == item.section
                // Only the TASKS column reports its position; every other section gets the empty
                // Modifier. The column is clickable, so tapping the label also selects the
                // section.
                Column(
                    modifier = Modifier
                        .then(
                            if (item.section == ChildHomeSection.TASKS) Modifier.onGloballyPositioned { coordinates ->
                                onTaskTargetChanged(coordinates.boundsInRoot().center)
                            } else Modifier
                        )
                        .clickable { onSelect(item.section) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // The circle has its own onClick with the same section, so both the circle and
                    // the column around it reach onSelect. A selected button grows from 36 to 40
                    // dp.
                    StitchedCircleButton(
                        item.color,
                        enabled = true,
                        onClick = { onSelect(item.section) },
                        modifier = Modifier.size(if (selected) 40.dp else 36.dp),
                    ) {
                        Text(item.symbol, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                    // The selected section's label is bold in the darker ink; the others use
                    // softInk at normal weight.
                    Text(
                        item.label,
                        color = if (selected) ChildFeltColors.ink else ChildFeltColors.softInk,
                        fontSize = 11.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}

private data class ChildNavigationItem(
    val section: ChildHomeSection,
    val label: String,
    val symbol: String,
    val color: Color,
)

/*
 * Renders a Compose card that summarizes a DeviceDiagnosticsSnapshot so a person can see whether
 * the device lets the agent keep running in the background. The card reads device identity,
 * battery and standby state, a risk assessment and lifecycle timestamps from the snapshot, then
 * shows each one as text or as a DiagnosticLine with an ok flag. It adds advice for the detected
 * vendor family through oemGuidance. Its three buttons only forward clicks to callbacks supplied
 * by the caller. A small helper turns a ChildNavigationItem into its section and passes that
 * section to a callback.
 */
/**
 * Passes only item.section to the callback, so the receiver never sees the rest of the navigation
 * item.
 */
/** The section a navigation item leads to. */
private typealias ChildSectionDestination = ChildHomeSection

private fun selectSection(
    onSelectChildSection: (ChildSectionDestination) -> Unit,
    item: ChildNavigationItem,
) {
    onSelectChildSection(item.section)
}

/**
 * A null snapshot means diagnostics are still being collected, and the card then shows only the
 * title and a waiting message.
 */
@Composable
private fun DeviceDiagnosticsCard(
    snapshot: DeviceDiagnosticsSnapshot?,
    onOpenBatterySettings: () -> Unit,
    onOpenAppDetails: () -> Unit,
    onCopyReport: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Устройство и работа в фоне",
                style = MaterialTheme.typography.titleLarge,
            )
            // The buttons live in the else branch, so no action can be triggered before a snapshot
            // exists.
            if (snapshot == null) {
                Text("Сбор диагностического снимка…")
            } else {
                Text(
                    text = "${snapshot.manufacturer} ${snapshot.model}",
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "Android ${snapshot.androidRelease} (API ${snapshot.sdkInt}), патч ${snapshot.securityPatch}",
                )
                Text(
                    text = "Прошивка: ${snapshot.firmware}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The assessment's healthy flag sets both the wording and the ok state, so the two
                // cannot disagree.
                DiagnosticLine(
                    title = "Фоновое окружение",
                    value = if (snapshot.assessment.healthy) "Без рисков" else "Нужна проверка",
                    ok = snapshot.assessment.healthy,
                )
                // Here ok equals the flag itself, because being excluded from battery optimization
                // is the good state; the next two lines invert their flags, because power saving
                // and background restriction are bad when on.
                DiagnosticLine(
                    title = "Оптимизация батареи",
                    value = if (snapshot.ignoringBatteryOptimizations) "Исключена" else "Активна",
                    ok = snapshot.ignoringBatteryOptimizations,
                )
                DiagnosticLine(
                    title = "Энергосбережение",
                    value = if (snapshot.powerSaveMode) "Включено" else "Выключено",
                    ok = !snapshot.powerSaveMode,
                )
                DiagnosticLine(
                    title = "Ограничение фона",
                    value = if (snapshot.backgroundRestricted) "Есть" else "Нет",
                    ok = !snapshot.backgroundRestricted,
                )
                // Only RARE and RESTRICTED count as not ok. For example, RESTRICTED gives ok =
                // false, and any other bucket gives ok = true. The value shows the enum constant
                // name without translation.
                DiagnosticLine(
                    title = "Standby bucket",
                    value = snapshot.standbyBucket.name,
                    ok = snapshot.standbyBucket !in setOf(AppStandbyBucket.RARE, AppStandbyBucket.RESTRICTED),
                )
                // The risk line is skipped when the list is empty; otherwise joinToString joins
                // the risks with its default ", " separator.
                if (snapshot.assessment.risks.isNotEmpty()) {
                    Text(
                        text = "Риски: ${snapshot.assessment.risks.joinToString()}",
                        color = Warning,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    text = oemGuidance(snapshot.oemFamily),
                    style = MaterialTheme.typography.bodySmall,
                )
                // These four lines read timestamps from snapshot.lifecycle and format each one
                // with asDiagnosticTime before showing it.
                Text(
                    text = "Последний BOOT_COMPLETED: ${snapshot.lifecycle.lastBootCompletedAtMillis.asDiagnosticTime()}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Accessibility подключён: ${snapshot.lifecycle.lastAccessibilityConnectedAtMillis.asDiagnosticTime()}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Последнее событие Accessibility: ${snapshot.lifecycle.lastAccessibilityEventAtMillis.asDiagnosticTime()}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "Последнее мягкое ограничение: ${snapshot.lifecycle.lastSoftLimitAtMillis.asDiagnosticTime()}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The card opens no settings itself; the caller decides what each of these
                // callbacks does.
                Button(
                    onClick = onOpenBatterySettings,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = "Открыть настройки батареи",
                    )
                }
                Button(
                    onClick = onOpenAppDetails,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = "Открыть карточку приложения",
                    )
                }
                Button(
                    onClick = onCopyReport,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = "Скопировать отчёт",
                    )
                }
            }
        }
    }
}

/**
 * The when is used as an expression, so it must cover every OemFamily constant, and adding a new
 * family will not compile until a message is added here. OTHER gets generic advice about battery
 * and background limits.
 */
private fun oemGuidance(oemFamily: OemFamily): String =
    when (oemFamily) {
        OemFamily.XIAOMI ->
            "На Xiaomi/Redmi/POCO дополнительно проверьте автозапуск и работу приложения в фоне. Названия пунктов зависят от версии MIUI/HyperOS."

        OemFamily.HUAWEI ->
            "На Huawei/Honor дополнительно проверьте управление запуском и разрешение работы в фоне. Названия пунктов зависят от версии EMUI/HarmonyOS."

        OemFamily.OTHER ->
            "Если события перестают приходить после блокировки экрана, проверьте системные ограничения батареи и фоновой работы для приложения."
    }

/*
 * Renders a diagnostics card showing whether the two required permissions are granted, whether
 * local state loaded, and what the application snapshot found. Each status goes through
 * DiagnosticLine, which colours its value green when healthy and amber otherwise. The card holds
 * no state of its own: callers pass in the current flags and snapshot, and the card recomposes
 * when they change.
 */

@Composable
private fun DiagnosticsCard(
    usageAccessGranted: Boolean,
    accessibilityGranted: Boolean,
    persistenceError: String?,
    applicationsSnapshot: ApplicationsSnapshot?,
    onOpenUsageSettings: () -> Unit,
    onOpenAccessibilitySettings: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Диагностика", style = MaterialTheme.typography.titleLarge)
            // Mode is ACTIVE only when both permissions are granted. Usage access alone gives
            // OBSERVATION_ONLY, and accessibility without usage access still gives SETUP_REQUIRED.
            DiagnosticLine("Режим", if (usageAccessGranted && accessibilityGranted) "ACTIVE" else if (usageAccessGranted) "OBSERVATION_ONLY" else "SETUP_REQUIRED", usageAccessGranted && accessibilityGranted)
            DiagnosticLine("Usage Access", if (usageAccessGranted) "Разрешён" else "Не разрешён", usageAccessGranted)
            DiagnosticLine("Accessibility", if (accessibilityGranted) "Разрешён" else "Не разрешён", accessibilityGranted)
            DiagnosticLine("Локальное состояние", if (persistenceError == null) "Доступно" else "Ошибка", persistenceError == null)
            // The error text is shown under its line so the user can see why local state is
            // unavailable.
            if (persistenceError != null) {
                Text("Восстановление: $persistenceError", color = Warning)
            }
            // While the snapshot is null, the safe call yields a null error, so the pending value
            // is drawn as healthy.
            DiagnosticLine(
                "Видимость приложений",
                applicationsSnapshot?.visibilityMode ?: "Проверяется",
                applicationsSnapshot?.errorMessage == null,
            )
            // The middle figure is the size of the snapshot's applications list, not a stored
            // count.
            if (applicationsSnapshot != null) {
                Text(
                    "Видно: ${applicationsSnapshot.visibleCount}, доступно: ${applicationsSnapshot.applications.size}, исключено: ${applicationsSnapshot.excludedCount}",
                )
                applicationsSnapshot.errorMessage?.let { Text("Ошибка: $it", color = Warning) }
            }
            // Each button appears only while its permission is missing, so granting the permission
            // and recomposing removes the button.
            if (!usageAccessGranted) Button(onClick = onOpenUsageSettings, modifier = Modifier.fillMaxWidth()) {
                Text("Разрешить доступ к статистике")
            }
            if (!accessibilityGranted) Button(onClick = onOpenAccessibilitySettings, modifier = Modifier.fillMaxWidth()) {
                Text("Включить мягкое ограничение")
            }
        }
    }
}

@Composable
private fun DiagnosticLine(title: String, value: String, ok: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The weighted label takes the remaining width, which pushes the value to the end of the
        // row.
        Text(title, modifier = Modifier.weight(1f).padding(end = 8.dp))
        Text(value, color = if (ok) Success else Warning, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
}

// Formats an epoch-millis timestamp as ISO-8601, or "нет" when absent.
private fun Long?.asDiagnosticTime(): String = this?.let { Instant.ofEpochMilli(it).toString() } ?: "нет"

/*
 * Renders a read-only wallet card from a WalletSnapshot, turning its three point figures into
 * labelled rows where each label is text and each number is drawn by StarAmount.
 */

/**
 * Rows appear in a fixed order (balance, reserved, then available), and their values come from the
 * snapshot as is, with nothing computed here.
 */
@Composable
private fun WalletCard(snapshot: WalletSnapshot) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Кошелёк",
                style = MaterialTheme.typography.titleLarge,
            )
            WalletAmount("Баланс", snapshot.balancePoints)
            WalletAmount("В резерве", snapshot.reservedPoints)
            // Only this row passes emphasized, so available points are the one figure shown with a
            // bold label.
            WalletAmount("Доступно", snapshot.availablePoints, emphasized = true)
        }
    }
}

// One labelled amount row; the emphasized row gets a bold label.
@Composable
private fun WalletAmount(
    label: String,
    amount: Int,
    emphasized: Boolean = false,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label ends in a colon and a space, which is the only gap before the amount because
        // the Row sets no spacing; a null weight keeps the default weight for ordinary rows.
        Text(
            text = "$label: ",
            fontWeight = if (emphasized) FontWeight.Bold else null,
        )
        // Every row uses the same fixed 28 dp icon size.
        StarAmount(
            amount = amount,
            size = 28.dp,
        )
    }
}

/*
 * Shows installed applications from an ApplicationsSnapshot in a card and lets the user pick one
 * through radio-button rows. The card shows exactly one status message (loading, error or empty)
 * or else the list. The caller owns the selected item and the enabled flag, and hears of each pick
 * through onSelect.
 */

@Composable
private fun ApplicationsCard(
    snapshot: ApplicationsSnapshot?,
    selectedApplication: InstalledApplicationItem?,
    selectionEnabled: Boolean,
    onSelect: (InstalledApplicationItem) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = "Контролируемые приложения", style = MaterialTheme.typography.titleLarge)
            // Branch order matters: the null check comes first so later branches can read snapshot
            // fields, and an error message hides any applications the snapshot still carries.
            when {
                snapshot == null -> Text(text = "Загрузка…")
                snapshot.errorMessage != null -> Text(text = "Не удалось получить список", color = Warning)
                snapshot.applications.isEmpty() -> Text(text = "Запускаемые приложения не найдены")
                else -> snapshot.applications.forEachIndexed { index, application ->
                    if (index > 0) HorizontalDivider()
                    // The row click and the radio button both call onSelect, so a tap anywhere on
                    // the row selects it, and selectionEnabled disables both together.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = selectionEnabled) { onSelect(application) }
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The check compares packageName rather than object identity, so an item
                        // with the same package from a reloaded snapshot still shows as selected.
                        RadioButton(
                            selected = selectedApplication?.packageName == application.packageName,
                            onClick = { onSelect(application) },
                            enabled = selectionEnabled
                        )
                        // Stacks the readable label above the package name.
                        Column {
                            Text(text = application.label, fontWeight = FontWeight.Medium)
                            Text(text = application.packageName, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Renders a white card summarizing one application's purchased time session: the application's
 * label, a fixed tariff row, and either a "not purchased" note or the session's status with used
 * and remaining time. The session and application are independent nullable inputs, so an
 * application can be shown without a session. Durations go through formatDuration.
 */

@Composable
private fun SessionCard(
    session: GameSession?,
    application: InstalledApplicationItem?
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A null application falls back to a placeholder label meaning "no application
            // selected".
            Text(application?.label ?: "Приложение не выбрано", style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Тариф: ")
                // The tariff amount and the ten-minute period are literals here, not read from the
                // session or application.
                StarAmount(10, size = 28.dp)
                Text(" за 10 минут")
            }
            // A null session means none was bought. Only a non-null session shows the status and
            // time counters.
            if (session == null) {
                Text("Сессия не куплена")
            } else {
                Text("Статус: ${session.status}")
                Text("Использовано: ${formatDuration(session.usedSeconds)}")
                Text("Осталось: ${formatDuration(session.remainingSeconds)}")
            }
        }
    }
}

/**
 * Splits total seconds into whole minutes and leftover seconds, with no hour unit. For example,
 * 125 gives "2 мин 5 сек" and 3700 gives "61 мин 40 сек". Kotlin's division truncates toward zero,
 * so -65 gives "-1 мин -5 сек".
 */
private fun formatDuration(seconds: Long): String {
    val minutes = seconds / 60
    val restSeconds = seconds % 60
    return "$minutes мин $restSeconds сек"
}
