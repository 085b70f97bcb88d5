/*
 * The home card of the child's workspace: it keeps the child's data in step with the family's
 * server and shows the selected section. A sync reports the device's status (which answers with
 * the child's profile), reads the wallet, the module profile with the request settings, today's
 * tasks and the calendar of today and tomorrow (whose reminders can fall today), uploads the
 * phone's applications and brings their rules and the schedule into the stores soft control reads
 * (DeviceApplicationPolicySynchronizer) and the parent's active override, caches all of it
 * through ChildDashboardSnapshotStore and hands profile, module profile, wallet and onboarding task
 * state to the workspace through its callbacks. What changed since the last look (star gains, new
 * or approved tasks, answered requests) goes through the notification coordinators, which post the
 * notifications and queue the celebrations in ChildCelebrationStore; the queue, with an unlimited
 * time an adult granted, goes to the workspace's overlay, and a new answer shows as the notice. It
 * runs on start, when the workspace asks again (refresh, reconnect, a wallet change made here) and
 * on each invalidation pushed through DeviceSyncInvalidationBus. A device the server no longer
 * knows ends in onDeviceDisconnected. Offline, the cached snapshot is shown. Each section is one
 * branch below; SUPPORT sends the child's requests to adults. A task's start or submission goes
 * into DeviceTaskActionQueue first and is sent before each sync, so one made offline leaves when
 * the network returns; the list shows the queue projected onto the tasks. Reminder reactions
 * still queued are sent with each sync, and so is the phone's push id when it changed.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.fentaro.kids.agent.BuildConfig
import ru.fentaro.kids.agent.ChildOnboardingReplayCard
import ru.fentaro.kids.agent.ChildOnboardingTaskState
import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.persistence.DeviceTaskActionQueue
import ru.fentaro.kids.agent.persistence.ParentTimeOverrideStore
import ru.fentaro.kids.agent.persistence.ScheduleReminderReactionQueue
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager

@Composable
internal fun DeviceIntegrationCard(
    context: Context,
    credentials: DeviceCredentials,
    integrationVersion: Int,
    online: Boolean,
    walletRefreshKey: Int,
    selectedSection: ChildHomeSection,
    householdTab: ChildHouseholdTab,
    onHouseholdTabChange: (ChildHouseholdTab) -> Unit,
    householdAddRequested: Boolean,
    onHouseholdAddHandled: () -> Unit,
    onSectionChange: (ChildHomeSection) -> Unit,
    onProfileChanged: (DeviceChildProfile) -> Unit,
    onModuleProfileChanged: (DeviceModuleProfile) -> Unit,
    onWalletChanged: (DeviceWalletSnapshot) -> Unit,
    onboardingAction: DeviceTaskAction?,
    onOnboardingTaskStateChanged: (ChildOnboardingTaskState) -> Unit,
    onOnboardingTaskAction: (DeviceTaskAction) -> Unit,
    onReplayOnboarding: () -> Unit,
    onCelebrations: (List<ChildCelebration>) -> Unit,
    onDeviceDisconnected: () -> Unit,
) {
    val api = remember { DeviceApiClient() }
    val snapshotStore = remember(context) { ChildDashboardSnapshotStore(context) }
    val policySynchronizer = remember(context) { DeviceApplicationPolicySynchronizer(context, api) }
    val usageAccessManager = remember(context) { UsageAccessManager(context) }
    val accessibilityManager = remember(context) { AccessibilitySettingsManager(context) }
    // The stored address yields to the configured one, as for every other device call.
    val activeCredentials = remember(credentials) { credentials.withConfiguredServerUrl() }
    val snapshot = remember(credentials) {
        mutableStateOf(snapshotStore.load(credentials.deviceId, credentials.childId))
    }
    val invalidations = remember(credentials) { mutableIntStateOf(0) }
    val syncError = remember(credentials) { mutableStateOf<String?>(null) }
    val answerMessage = remember(credentials) { mutableStateOf<String?>(null) }
    val requests = remember(credentials) { mutableStateOf(childRequestsFromSnapshot(snapshot.value)) }
    val sendingRequest = remember(credentials) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val taskQueue = remember(context) { DeviceTaskActionQueue(context) }
    val pushRegistrationProvider = remember(context) { FirebaseDevicePushRegistrationProvider(context) }
    val registeredPushId = remember(credentials) { mutableStateOf<String?>(null) }
    val queuedTasks = remember(credentials) { mutableStateOf(taskQueue.load().actions) }

    // Until the first sync answers, the name and age group the pairing brought stand in.
    LaunchedEffect(credentials) {
        credentials.childDisplayName?.let { name ->
            onProfileChanged(DeviceChildProfile(name, credentials.childAvatarKey, credentials.childAvatarColor, credentials.childAgeGroup))
        }
        snapshot.value?.let { cached -> onOnboardingTaskStateChanged(childOnboardingTaskState(cached.tasks)) }
        DeviceSyncInvalidationBus.events.collect { invalidations.intValue += 1 }
    }

    LaunchedEffect(activeCredentials, integrationVersion, online, walletRefreshKey, invalidations.intValue) {
        if (!online) return@LaunchedEffect
        val result = withContext(Dispatchers.IO) {
            runCatching {
                sendQueuedTaskActions(api, activeCredentials, taskQueue)
                ScheduleReminderReactionQueue(context).flush(api)
                registerDevicePushId(api, activeCredentials, pushRegistrationProvider, registeredPushId)
                synchronizeChildDashboard(context, api, activeCredentials, deviceCapabilities(context, usageAccessManager, accessibilityManager), policySynchronizer)
            }
        }
        // Read back here, not on IO, so a cancelled run never overwrites an action queued since.
        queuedTasks.value = taskQueue.load().actions
        result.onSuccess { sync ->
            withContext(Dispatchers.IO) {
                snapshotStore.save(sync.snapshot)
                // The child's reminders follow the calendar the sync brought.
                ScheduleReminderScheduler(context).replace(activeCredentials.childId, sync.upcomingCalendar)
            }
            snapshot.value = sync.snapshot
            requests.value = sync.requests
            syncError.value = null
            answerMessage.value = sync.answerMessage
            // The refreshed tasks now show the server's state; actions it refused are dropped.
            queuedTasks.value.filter { it.failureKind?.canReconcileAfterRefresh == true }
                .forEach { queuedTasks.value = taskQueue.discard(it.operationId) }
            sync.profile?.let(onProfileChanged)
            onModuleProfileChanged(sync.snapshot.moduleProfile)
            sync.snapshot.wallet?.let(onWalletChanged)
            onOnboardingTaskStateChanged(childOnboardingTaskState(sync.snapshot.tasks))
            // Taken here, with no suspension before the overlay gets them, so a sync cancelled
            // midway leaves them queued for the next one.
            val overrideStore = ParentTimeOverrideStore(context)
            val celebrations = listOfNotNull(sync.unlimited?.also { overrideStore.markCelebrated(it.overrideId) }) +
                ChildCelebrationStore(context).drain(activeCredentials.childId)
            if (celebrations.isNotEmpty()) onCelebrations(celebrations)
        }.onFailure { failure ->
            // 401: the adult disconnected this phone, or its token was replaced by a new pairing.
            if (failure is DeviceApiException && failure.statusCode == 401) {
                onDeviceDisconnected()
            } else {
                syncError.value = failure.message ?: "Не удалось обновить данные"
            }
        }
    }

    val current = snapshot.value
    val notice = childSyncStatusMessage(syncError.value, answerMessage.value, queuedTasks.value.size, 0, !online, childOfflineMessage(current))
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (notice != null) {
            Text(notice, color = Color.White, style = MaterialTheme.typography.bodySmall)
        }
        when (selectedSection) {
            ChildHomeSection.TODAY -> ChildTodaySection(current)
            ChildHomeSection.SHOPPING -> ChildHouseholdLists(
                api,
                activeCredentials,
                householdTab,
                onHouseholdTabChange,
                householdAddRequested,
                onHouseholdAddHandled,
            )
            ChildHomeSection.SUPPORT -> {
                ChildAssistancePanel(requests.value, sendingRequest.value) { kind, comment ->
                    sendingRequest.value = true
                    scope.launch {
                        runCatching { withContext(Dispatchers.IO) { api.createChildRequest(activeCredentials, kind, comment) } }
                            // The sync that follows brings the request back, and the request
                            // coordinator then watches it for an answer.
                            .onSuccess {
                                syncError.value = null
                                invalidations.intValue += 1
                            }
                            .onFailure { syncError.value = childRequestSubmissionErrorMessage(it) }
                        sendingRequest.value = false
                    }
                }
                ChildOnboardingReplayCard(onReplay = onReplayOnboarding)
            }
            ChildHomeSection.TASKS -> ChildTasksSection(
                DeviceTaskProjection.apply(current?.tasks.orEmpty(), queuedTasks.value),
                queuedTasks.value,
                onboardingAction,
            ) { task, action ->
                runCatching { taskQueue.enqueue(task.id, action) }
                    .onSuccess { queued ->
                        queuedTasks.value = queued
                        if (action == onboardingAction) onOnboardingTaskAction(action)
                        if (online) invalidations.intValue += 1
                    }
                    .onFailure { syncError.value = it.message }
            }
            ChildHomeSection.GAMES -> ChildGamesSection(context, activeCredentials, current) { invalidations.intValue += 1 }
        }
    }
}

/**
 * Blocking; run on IO. Sends the queued task actions in order. An
 * action sent is completed; a failed one keeps its failure kind, and an offline or server failure
 * stops the run so the later actions keep their order. Actions whose failure blocks retrying stay
 * out until a refresh reconciles them; a 401 is thrown on, as for any other call.
 */
internal fun sendQueuedTaskActions(
    api: DeviceApiClient,
    credentials: DeviceCredentials,
    queue: DeviceTaskActionQueue,
) {
    for (action in queue.load().actions) {
        if (action.failureKind?.blocksAutomaticRetry == true) continue
        try {
            api.transitionTask(credentials, action)
            queue.complete(action.operationId)
        } catch (failure: Exception) {
            val kind = DeviceTaskFailurePolicy.classify(failure)
            queue.recordFailure(action.operationId, failure.message ?: kind.name, kind)
            if (kind == TaskActionFailureKind.CREDENTIAL) throw failure
            if (!kind.blocksAutomaticRetry) break
        }
    }
}

/**
 * Blocking; run on IO. Registers the phone's push id when it differs from the one [registered]
 * holds, so invalidations reach this phone; a failure waits for the next sync and stops no other.
 */
internal fun registerDevicePushId(
    api: DeviceApiClient,
    credentials: DeviceCredentials,
    provider: DevicePushRegistrationProvider,
    registered: MutableState<String?>,
) {
    val registrationId = provider.currentRegistrationId()?.takeIf { it != registered.value } ?: return
    runCatching { api.registerPushSubscription(credentials, registrationId, AGENT_VERSION, Build.VERSION.RELEASE) }
        .onSuccess { registered.value = registrationId }
}

/**
 * What one sync brought: the snapshot to cache and show, the calendar for the reminders, the
 * profile, the child's requests, an unlimited time not yet celebrated and the text of an answer
 * the child has not seen yet.
 */
internal class ChildDashboardSync(
    val snapshot: ChildDashboardSnapshot,
    val upcomingCalendar: List<DeviceScheduleItem>,
    val profile: DeviceChildProfile?,
    val requests: DeviceChildRequestsSnapshot,
    val unlimited: ChildCelebration.UnlimitedGranted?,
    val answerMessage: String?,
)

/**
 * Blocking; run on IO. The coordinators compare with what they saw last time, so the first sync of
 * a paired phone only records the wallet's, tasks' and requests' state and announces nothing.
 */
internal fun synchronizeChildDashboard(
    context: Context,
    api: DeviceApiClient,
    credentials: DeviceCredentials,
    capabilities: Map<String, Boolean>,
    policySynchronizer: DeviceApplicationPolicySynchronizer,
): ChildDashboardSync {
    val profile = api.reportStatus(credentials, capabilities, AGENT_VERSION)
    val wallet = api.readWallet(credentials)
    val requests = api.readChildRequests(credentials)
    val tasks = if (requests.modules.tasksEnabled) api.listTasks(credentials) else emptyList()
    val today = LocalDate.now(runCatching { ZoneId.of(wallet.timezone) }.getOrDefault(ZoneId.systemDefault()))
    val upcoming = if (requests.modules.calendarEnabled) api.listCalendar(credentials, "$today", "${today.plusDays(1)}") else emptyList()
    val calendar = upcoming.filter { it.occurrenceDate == "$today" }
    val snapshot = ChildDashboardSnapshot(
        deviceId = credentials.deviceId,
        childId = credentials.childId,
        synchronizedAtEpochMillis = System.currentTimeMillis(),
        tasks = tasks,
        calendarItems = calendar,
        wallet = wallet,
        policies = policySynchronizer.synchronize(credentials, refreshCatalog = true).policies,
        moduleProfile = requests.modules,
        childRequestSettings = requests.settings,
    )
    val childId = credentials.childId
    ChildStarNotificationCoordinator(context, api).observe(childId, wallet.entries)
    // With the tasks module off no list was read, which is not every task gone.
    if (requests.modules.tasksEnabled) ChildTaskNotificationCoordinator(context, api).observe(childId, tasks)
    val answered = ChildRequestNotificationCoordinator(context, api).observe(childId, requests.requests)
    val unlimited = childCelebrationForUnlimited(
        ParentTimeOverrideSynchronizer.synchronize(context, api, credentials),
        ParentTimeOverrideStore(context).lastCelebratedOverrideId(),
    )
    return ChildDashboardSync(
        snapshot,
        upcoming,
        profile,
        requests.forModuleProfile(requests.modules),
        unlimited,
        answered.firstNotNullOfOrNull(::childRequestResultMessage),
    )
}

/** The first task to start, the one in progress, and whether one waits for an adult. */
internal fun childOnboardingTaskState(tasks: List<DeviceTaskOccurrence>) = ChildOnboardingTaskState(
    loading = false,
    availableTaskTitle = tasks.firstOrNull { it.status == "ASSIGNED" }?.title,
    inProgressTaskTitle = tasks.firstOrNull { it.status == "IN_PROGRESS" }?.title,
    hasPendingApproval = tasks.any { it.status == "PENDING_APPROVAL" },
)

private fun deviceCapabilities(
    context: Context,
    usageAccessManager: UsageAccessManager,
    accessibilitySettingsManager: AccessibilitySettingsManager,
): Map<String, Boolean> = mapOf(
    "usage_access" to usageAccessManager.isGranted(),
    "accessibility_soft_control" to accessibilitySettingsManager.isGranted(),
    "task_sync" to true,
    "notifications" to notificationPermissionGranted(context),
)

/**
 * TASKS: each open task with its reward and the one step it allows now. The coach's prompt marks
 * the first task that step fits while onboarding asks for it.
 */
@Composable
private fun ChildTasksSection(
    tasks: List<DeviceTaskOccurrence>,
    queued: List<QueuedTaskAction>,
    onboardingAction: DeviceTaskAction?,
    onAction: (DeviceTaskOccurrence, DeviceTaskAction) -> Unit,
) {
    if (tasks.isEmpty()) {
        Text("Заданий пока нет", color = Color.White)
    }
    val coached = onboardingAction?.let { wanted -> tasks.firstOrNull { childTaskNextAction(it) == wanted } }
    tasks.forEach { task ->
        val next = childTaskNextAction(task)
        FeltCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(task.title, color = ChildFeltColors.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (task.rewardStars > 0) StarAmount(task.rewardStars, signed = true, size = 22.dp)
                }
                task.rejectionComment?.let { Text("Взрослый вернул: $it", color = ChildFeltColors.coral) }
                if (queued.any { it.occurrenceId == task.id }) {
                    Text("Отправим, когда появится интернет", color = ChildFeltColors.softInk)
                }
                if (task === coached) {
                    Text("Нажми сюда", color = ChildFeltColors.green, fontWeight = FontWeight.Bold)
                }
                when {
                    task.status == "PENDING_APPROVAL" -> Text("Ждёт проверки взрослого", color = ChildFeltColors.softInk)
                    next != null -> Button(onClick = { onAction(task, next) }) {
                        Text(if (next == DeviceTaskAction.START) "Начать" else "На проверку")
                    }
                }
            }
        }
    }
}

/** START for a task not begun, SUBMIT for one in progress or returned, none while it waits. */
internal fun childTaskNextAction(task: DeviceTaskOccurrence): DeviceTaskAction? = when (task.status) {
    "ASSIGNED" -> DeviceTaskAction.START
    "PENDING_APPROVAL", "COMPLETED" -> null
    else -> DeviceTaskAction.SUBMIT
}

/** TODAY: the stars to spend, the screen time left and today's events, from the snapshot. */
@Composable
private fun ChildTodaySection(snapshot: ChildDashboardSnapshot?) {
    val modules = snapshot?.moduleProfile ?: DeviceModuleProfile()
    val wallet = snapshot?.wallet
    if (modules.rewardsEnabled) {
        FeltCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Звёзды", color = ChildFeltColors.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                StarAmount(childSpendableStars(wallet), size = 28.dp)
            }
        }
    }
    if (modules.screenTimeEnabled) {
        val left = wallet?.remainingEntertainmentSecondsToday
        FeltCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Время в приложениях", color = ChildFeltColors.ink, fontWeight = FontWeight.Bold)
                Text(
                    when {
                        wallet == null -> "Загружаем…"
                        left == null -> "Сегодня без лимита"
                        else -> "Осталось сегодня: ${left / 60} мин"
                    },
                    color = ChildFeltColors.softInk,
                )
            }
        }
    }
    if (modules.calendarEnabled) {
        FeltCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Сегодня", color = ChildFeltColors.ink, fontWeight = FontWeight.Bold)
                val events = snapshot?.calendarItems.orEmpty()
                if (events.isEmpty()) {
                    Text("Событий нет", color = ChildFeltColors.softInk)
                }
                events.forEach { event ->
                    val time = if (event.allDay) "весь день" else event.startsAt?.substringAfter('T')?.take(5).orEmpty()
                    Text("$time  ${event.title}".trim(), color = ChildFeltColors.ink)
                }
            }
        }
    }
}

private const val AGENT_VERSION = BuildConfig.VERSION_NAME
