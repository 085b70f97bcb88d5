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
package ru.fentaro.kids.agent

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.accessibility.SoftControlRuntime
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsRepository
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsSnapshot
import ru.fentaro.kids.agent.integration.ChildDashboardSnapshotStore
import ru.fentaro.kids.agent.integration.ChildFeltColors
import ru.fentaro.kids.agent.integration.ChildFeltTypography
import ru.fentaro.kids.agent.integration.ChildHomeSection
import ru.fentaro.kids.agent.integration.ChildHouseholdTab
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.NotificationPermissionManager
import ru.fentaro.kids.agent.integration.childModuleProfileFromSnapshot
import ru.fentaro.kids.agent.integration.normalizedChildHomeSection
import ru.fentaro.kids.agent.persistence.PrototypePersistentState
import ru.fentaro.kids.agent.persistence.PrototypeStateRepository
import ru.fentaro.kids.agent.platform.applications.ApplicationsSnapshot
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationItem
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager
import ru.fentaro.kids.agent.platform.usage.UsageEventsRepository
import ru.fentaro.kids.domain.GameSessionEngine
import ru.fentaro.kids.domain.LocalWallet
import ru.fentaro.kids.domain.SessionStatus
import ru.fentaro.kids.domain.Tariff
import ru.fentaro.kids.domain.UsageIntervalCalculator

private val Primary = Color(0xFF2D7D7D)
private val Background = Color(0xFFF5FAF9)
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
    onReplayOnboarding: (String) -> Unit = {},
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
            ?: LocalWallet(initialBalanceMinutes = if (loadResult.errorMessage == null) 30 else 0)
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
    val isRefreshing = remember { mutableStateOf(false) }
    val childHomeSection = remember { mutableStateOf(ChildHomeSection.TODAY) }
    // Keying on the device id resets the household tab to SHOPPING when a different device's
    // credentials arrive.
    val childHouseholdTab = remember(initialCredentials.deviceId) { mutableStateOf(ChildHouseholdTab.SHOPPING) }
    val collapsedChildPeriodCards = remember { mutableStateOf(false) }
    val collapsedChildTaskGroupTitle = remember { mutableStateOf<String?>(null) }
    // Changes to this profile trigger the section normalization effect below.
    val deviceModuleProfile = remember(initialCredentials.deviceId) { mutableStateOf(childModuleProfileFromSnapshot(immediateDashboardSnapshot)) }
    val taskWallet = remember(initialCredentials.deviceId) { mutableStateOf(immediateDashboardSnapshot?.wallet) }
    val childTasksSnapshotVersion = remember { mutableIntStateOf(0) }
    val taskSubmitStatus = remember { mutableStateOf<String?>(null) }
    val shoppingCatalogItems = remember { mutableStateListOf<ChildShoppingCatalogItem>() }
    val shoppingOwnedItems = remember { mutableStateListOf<ChildShoppingInventoryItem>() }
    val chipRtdbActorUid = remember { mutableStateOf<String?>(null) }
    val shoppingWalletState = remember { mutableStateOf<ChildShoppingWallet?>(null) }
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
                ),
            )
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
        val initialRefresh = withContext(Dispatchers.IO) {
            EnvironmentRefresh(
                applications = repository.load(),
                usageAccessGranted = usageAccessManager.isGranted(),
                accessibilityGranted = accessibilityManager.isGranted(),
                deviceDiagnostics = diagnosticsRepository.load(),
            )
        }
        snapshot.value = initialRefresh.applications
        isUsageAccessGranted.value = initialRefresh.usageAccessGranted
        isAccessibilityGranted.value = initialRefresh.accessibilityGranted
        // Notification permission is re-read here rather than inside the IO block.
        isNotificationPermissionGranted.value = notificationPermissionManager.isGranted()
        deviceDiagnostics.value = initialRefresh.deviceDiagnostics

        // The selection prefers the current choice, then the stored package, then the first listed
        // app. For example, if the stored package is no longer installed, the first app is chosen,
        // and an empty list gives null.
        val restoredPackageName = selectedApplication.value?.packageName ?: persistentState?.selectedPackageName
        val initialSelectedApplication =
            initialRefresh.applications.applications.firstOrNull { it.packageName == restoredPackageName }
                ?: initialRefresh.applications.applications.firstOrNull()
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
            transitions = usageSnapshot.transitions,
            sessionStartedAt = windowStart,
            now = nowMillis,
            initialTargetIsForeground = targetForegroundAtCursor.value,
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
        typography = ChildFeltTypography,
    ) {
    // Home receives every state holder by reference, so it reads and writes the same state these
    // effects use. The arguments are positional and must stay in the order of Home's parameters.
    Home(
        interactiveOnboardingActive,
        initialCredentials,
        onInteractiveOnboardingComplete,
        shoppingCatalogItems,
        shoppingOwnedItems,
        childHomeSection,
        childHouseholdTab,
        collapsedChildPeriodCards,
        deviceModuleProfile,
        taskWallet,
        chipRtdbActorUid,
        shoppingWalletState,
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
        collapsedChildTaskGroupTitle,
        taskSubmitStatus,
        isUsageAccessGranted,
        isAccessibilityGranted,
        isNotificationPermissionGranted,
        message,
        childTasksSnapshotVersion,
        interactiveOnboardingTaskState,
        isRefreshing,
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
