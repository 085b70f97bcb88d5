/*
 * Runs a reconciliation for every batch of sync scopes published on
 * DeviceSyncInvalidationBus.events. It first bundles the caller's state holders, stores, queues
 * and callbacks into a DeviceSyncLifecycleContext, then passes that context and the scopes to
 * reconcileActiveDeviceState. Flow collection handles one event at a time, so a slow
 * reconciliation delays the next batch instead of overlapping with it. Each run is timed, and a
 * successful run is reported to DeviceSyncDiagnostics as a sync duration. Any failure except
 * cancellation is reported as an invalidation error and absorbed, so a single bad run does not end
 * the collection.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.os.SystemClock

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException

import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.persistence.ActiveDeviceSessionStore
import ru.fentaro.kids.agent.persistence.DeviceApplicationPolicyStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.persistence.DeviceSessionPurchaseQueue
import ru.fentaro.kids.agent.persistence.DeviceTaskActionQueue
import ru.fentaro.kids.agent.persistence.DigitalTimeAvailabilityStore
import ru.fentaro.kids.agent.persistence.ParentTimeOverrideStore
import ru.fentaro.kids.agent.persistence.ScheduleReminderReactionQueue
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager

// Collects the shared invalidation bus; the collection never completes.
internal suspend fun collectDeviceSyncInvalidations(
    activeCredentials: DeviceCredentials,
    acceptedRevisionKeys: MutableState<Map<String, String>>,
    usageAccessManager: UsageAccessManager,
    accessibilitySettingsManager: AccessibilitySettingsManager,
    queueHealthy: Boolean,
    context: Context,
    applicationPolicyStore: DeviceApplicationPolicyStore,
    onProfileChanged: (DeviceChildProfile) -> Unit,
    onModuleProfileChanged: (DeviceModuleProfile) -> Unit,
    onWalletChanged: (DeviceWalletSnapshot) -> Unit,
    onDeviceDisconnected: () -> Unit,
    taskNotificationCoordinator: ChildTaskNotificationCoordinator,
    celebrationStore: ChildCelebrationStore,
    onCelebrations: (List<ChildCelebration>) -> Unit,
    dashboardSnapshotStore: ChildDashboardSnapshotStore,
    syncInProgress: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    activeSessionStore: ActiveDeviceSessionStore,
    api: DeviceApiClient,
    reminderReactionQueue: ScheduleReminderReactionQueue,
    purchaseQueue: DeviceSessionPurchaseQueue,
    applicationsRepository: InstalledApplicationsRepository,
    actionQueue: DeviceTaskActionQueue,
    registeredPushId: MutableState<String?>,
    tasks: MutableState<List<DeviceTaskOccurrence>>,
    queuedActions: MutableState<List<QueuedTaskAction>>,
    lastDashboardSnapshot: MutableState<ChildDashboardSnapshot?>,
    queuedPurchases: MutableState<List<QueuedSessionPurchase>>,
    wallet: MutableState<DeviceWalletSnapshot?>,
    lastWalletRead: MutableState<DashboardResourceRead?>,
    openSessionsLoaded: MutableState<Boolean>,
    lastSessionRead: MutableState<DashboardResourceRead?>,
    lastCompleteRevisions: MutableState<DeviceSyncRevisions?>,
    pushRegistrationProvider: FirebaseDevicePushRegistrationProvider,
    calendarItems: MutableState<List<DeviceScheduleItem>>,
    policies: MutableState<List<DeviceApplicationPolicy>>,
    childDataAvailable: MutableState<Boolean>,
    digitalTimeStore: DigitalTimeAvailabilityStore,
    parentTimeOverrideStore: ParentTimeOverrideStore,
    starNotificationCoordinator: ChildStarNotificationCoordinator,
    scheduleReminderScheduler: ScheduleReminderScheduler,
    childRequests: MutableState<DeviceChildRequestsSnapshot?>,
    moduleProfile: MutableState<DeviceModuleProfile?>,
    openSessions: MutableState<List<DeviceGameSession>>,
    credentialStore: DeviceCredentialStore,
    credentials: MutableState<DeviceCredentials?>,
    message: MutableState<String?>,
    childRequestNotificationCoordinator: ChildRequestNotificationCoordinator,
    transientUserMessage: MutableState<String?>,
) = DeviceSyncInvalidationBus.events
    .collect { scopes ->
        try {
            // elapsedRealtime is monotonic and ignores wall-clock changes, so the measured
            // duration cannot go negative or jump. For example, a start of 10000 and an end of
            // 10450 give a reported "450".
            val startedAt = SystemClock.elapsedRealtime()
            // A new context is built for every event, but only from this function's parameters.
            // The MutableState holders are shared references, so anything reconciliation writes
            // into them is seen by the caller. The context takes two parameters under other names:
            // starNotificationCoordinator becomes starNotifications and onDeviceDisconnected
            // becomes onDisconnected.
            val lifecycleContext =
                DeviceSyncLifecycleContext(
                    syncInProgress = syncInProgress,
                    loading = loading,
                    activeSessionStore = activeSessionStore,
                    api = api,
                    activeCredentials = activeCredentials,
                    reminderReactionQueue = reminderReactionQueue,
                    purchaseQueue = purchaseQueue,
                    applicationsRepository = applicationsRepository,
                    actionQueue = actionQueue,
                    registeredPushId = registeredPushId,
                    acceptedRevisionKeys = acceptedRevisionKeys,
                    tasks = tasks,
                    queuedActions = queuedActions,
                    lastDashboardSnapshot = lastDashboardSnapshot,
                    queuedPurchases = queuedPurchases,
                    wallet = wallet,
                    lastWalletRead = lastWalletRead,
                    openSessionsLoaded = openSessionsLoaded,
                    lastSessionRead = lastSessionRead,
                    lastCompleteRevisions = lastCompleteRevisions,
                    context = context,
                    pushRegistrationProvider = pushRegistrationProvider,
                    calendarItems = calendarItems,
                    policies = policies,
                    childDataAvailable = childDataAvailable,
                    digitalTimeStore = digitalTimeStore,
                    parentTimeOverrideStore = parentTimeOverrideStore,
                    starNotifications = starNotificationCoordinator,
                    onCelebrations = onCelebrations,
                    applicationPolicyStore = applicationPolicyStore,
                    scheduleReminderScheduler = scheduleReminderScheduler,
                    taskNotificationCoordinator = taskNotificationCoordinator,
                    celebrationStore = celebrationStore,
                    dashboardSnapshotStore = dashboardSnapshotStore,
                    childRequests = childRequests,
                    moduleProfile = moduleProfile,
                    openSessions = openSessions,
                    credentialStore = credentialStore,
                    credentials = credentials,
                    message = message,
                    onProfileChanged = onProfileChanged,
                    onModuleProfileChanged = onModuleProfileChanged,
                    onWalletChanged = onWalletChanged,
                    usageAccessManager = usageAccessManager,
                    accessibilitySettingsManager = accessibilitySettingsManager,
                    queueHealthy = queueHealthy,
                    childRequestNotificationCoordinator = childRequestNotificationCoordinator,
                    transientUserMessage = transientUserMessage,
                    onDisconnected = onDeviceDisconnected,
                )
            // Reconciliation is awaited here. The duration report below runs only if this call
            // returns normally, so a run that throws produces an error report and no duration.
            reconcileActiveDeviceState(
                context = lifecycleContext,
                requestedScopes = scopes,
            )
            // Only the device id goes into the context string. Outcome and timing are carried
            // separately in the metadata map.
            val durationContext =
                "device=${activeCredentials.deviceId}"
            // The outcome is always "completed" on this path. The duration covers everything from
            // startedAt until reconciliation returned, including time spent suspended on network
            // or storage calls.
            val durationMetadata =
                mapOf(
                    "outcome" to "completed",
                    "durationMs" to (SystemClock.elapsedRealtime() - startedAt).toString(),
                    "deviceId" to activeCredentials.deviceId,
                )
            // This runs once per successful event, so the diagnostics get one duration entry for
            // each handled batch of scopes.
            DeviceSyncDiagnostics.syncDuration(durationContext, durationMetadata)
        } catch (cancellation: CancellationException) {
            // Cancellation is caught before Throwable and rethrown so the collecting coroutine
            // stops when its scope is cancelled. Without this, the general catch below would
            // swallow it and collection would go on.
            throw cancellation
        } catch (error: Throwable) {
            // Only the exception's class name is used as the error context. Its message and stack
            // trace are not passed to diagnostics.
            val errorContext = error.javaClass.simpleName ?: "error"
            // The reason is fixed, and no duration is recorded for a failed run, so failures can
            // be told apart from completed syncs only by which diagnostics call received them.
            val errorMetadata =
                mapOf(
                    "reason" to "completion-failed",
                    "deviceId" to activeCredentials.deviceId,
                )
            // The error is not rethrown. The lambda returns normally, and the next batch of scopes
            // from the bus is still processed.
            DeviceSyncDiagnostics.invalidationError(
                errorContext,
                errorMetadata,
            )
        }
    }
