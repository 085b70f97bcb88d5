/*
 * Adapts the top-level enqueuePurchase function into a two-argument callback object. The
 * constructor captures every store, Compose state holder, API client, coordinator and callback
 * that enqueuePurchase needs, and each invoke forwards all of them followed by the policy and
 * banked-minute count it receives. The handler keeps no state of its own. The MutableState holders
 * are shared by reference with whoever built it, so anything enqueuePurchase writes into them is
 * visible to that owner, and each call runs independently of the last.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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

/**
 * Because it implements the function type (DeviceApplicationPolicy, Int) -> Unit, an instance can
 * be handed to any caller that expects that callback. Note that queueHealthy is a plain Boolean
 * rather than a state holder, so its value is fixed when the handler is constructed and a later
 * change is seen only by building a new handler. The MutableState fields, by contrast, pass the
 * holders themselves, whose current values can change between calls.
 */
internal class EnqueuePurchaseHandler(
    private val applicationPolicyStore: DeviceApplicationPolicyStore,
    private val message: MutableState<String>,
    private val purchaseQueue: DeviceSessionPurchaseQueue,
    private val queuedPurchases: MutableState<List<QueuedSessionPurchase>>,
    private val credentials: MutableState<DeviceCredentials>,
    private val queueHealthy: Boolean,
    private val scope: CoroutineScope,
    private val syncInProgress: MutableState<Boolean>,
    private val usageAccessManager: UsageAccessManager,
    private val accessibilitySettingsManager: AccessibilitySettingsManager,
    private val context: Context,
    private val onProfileChanged: (DeviceChildProfile?) -> Unit,
    private val onModuleProfileChanged: (DeviceModuleProfile) -> Unit,
    private val onWalletChanged: (DeviceWalletSnapshot) -> Unit,
    private val onDeviceDisconnected: () -> Unit,
    private val taskNotificationCoordinator: ChildTaskNotificationCoordinator,
    private val celebrationStore: ChildCelebrationStore,
    private val onCelebrations: (List<ChildCelebration>) -> Unit,
    private val dashboardSnapshotStore: ChildDashboardSnapshotStore,
    private val loading: MutableState<Boolean>,
    private val activeSessionStore: ActiveDeviceSessionStore,
    private val api: DeviceApiClient,
    private val reminderReactionQueue: ScheduleReminderReactionQueue,
    private val applicationsRepository: InstalledApplicationsRepository,
    private val actionQueue: DeviceTaskActionQueue,
    private val registeredPushId: MutableState<String>,
    private val tasks: MutableState<List<DeviceTaskOccurrence>>,
    private val queuedActions: MutableState<List<QueuedTaskAction>>,
    private val lastDashboardSnapshot: MutableState<ChildDashboardSnapshot?>,
    private val wallet: MutableState<DeviceWalletSnapshot?>,
    private val lastWalletRead: MutableState<DashboardResourceRead?>,
    private val openSessionsLoaded: MutableState<Boolean>,
    private val lastSessionRead: MutableState<DashboardResourceRead?>,
    private val lastCompleteRevisions: MutableState<DeviceSyncRevisions?>,
    private val pushRegistrationProvider: FirebaseDevicePushRegistrationProvider,
    private val acceptedRevisionKeys: MutableState<Map<String, String>>,
    private val calendarItems: MutableState<List<DeviceScheduleItem>>,
    private val policies: MutableState<List<DeviceApplicationPolicy>>,
    private val childDataAvailable: MutableState<Boolean>,
    private val digitalTimeStore: DigitalTimeAvailabilityStore,
    private val parentTimeOverrideStore: ParentTimeOverrideStore,
    private val starNotificationCoordinator: ChildStarNotificationCoordinator,
    private val scheduleReminderScheduler: ScheduleReminderScheduler,
    private val childRequests: MutableState<DeviceChildRequestsSnapshot?>,
    private val moduleProfile: MutableState<DeviceModuleProfile?>,
    private val openSessions: MutableState<List<DeviceGameSession>>,
    private val credentialStore: DeviceCredentialStore,
    private val childRequestNotificationCoordinator: ChildRequestNotificationCoordinator,
    private val transientUserMessage: MutableState<String?>
) : (DeviceApplicationPolicy, Int) -> Unit {
    // Nothing here checks policy or bankedMinutes, so a zero or negative minute count reaches
    // enqueuePurchase unchanged, after all captured dependencies.
    override fun invoke(policy: DeviceApplicationPolicy, bankedMinutes: Int) {
        // Arguments are positional, so their order must match enqueuePurchase's parameter list
        // exactly. Several share a type: syncInProgress, loading, openSessionsLoaded and
        // childDataAvailable are all MutableState<Boolean>, and lastWalletRead and lastSessionRead
        // are both MutableState<DashboardResourceRead?>. Swapping two of these still compiles but
        // would send reads and writes to the wrong state.
        enqueuePurchase(applicationPolicyStore, message, purchaseQueue, queuedPurchases, credentials,
            queueHealthy, scope, syncInProgress, usageAccessManager,
            accessibilitySettingsManager, context, onProfileChanged, onModuleProfileChanged, onWalletChanged,
            onDeviceDisconnected, taskNotificationCoordinator, celebrationStore, onCelebrations,
            dashboardSnapshotStore, loading, activeSessionStore, api, reminderReactionQueue, applicationsRepository,
            actionQueue, registeredPushId, tasks, queuedActions, lastDashboardSnapshot,
            wallet, lastWalletRead, openSessionsLoaded, lastSessionRead, lastCompleteRevisions,
            pushRegistrationProvider,
            acceptedRevisionKeys, calendarItems, policies, childDataAvailable,
            digitalTimeStore, parentTimeOverrideStore, starNotificationCoordinator,
            scheduleReminderScheduler, childRequests, moduleProfile, openSessions,
            credentialStore, childRequestNotificationCoordinator, transientUserMessage,
            policy, bankedMinutes)
    }
}
