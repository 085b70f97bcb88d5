/*
 * Renders the scrollable body of the child home screen: a greeting header, a title and description
 * for each section, offline, parent and required-access notices, the integration card and, on the
 * today section with diagnostics switched on, a debug panel for diagnostics, app choice, wallet
 * and sessions. The caller owns every piece of state and passes it in as Compose state holders.
 * This composable reads them to choose what to draw and writes them back from click handlers and
 * card callbacks, which triggers recomposition. Session work goes through selectApplication,
 * purchaseSession, startSession, launchSelectedApplication and endSession, each given the same
 * holders. The order of those steps is enforced only by button enablement.
 */
package ru.fentaro.kids.agent

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsRepository
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsSnapshot
import ru.fentaro.kids.agent.integration.ChildAvatar
import ru.fentaro.kids.agent.integration.ChildCelebration
import ru.fentaro.kids.agent.integration.ChildFeltFont
import ru.fentaro.kids.agent.integration.ChildHomeSection
import ru.fentaro.kids.agent.integration.ChildHouseholdTab
import ru.fentaro.kids.agent.integration.ChildRequiredAccessNotice
import ru.fentaro.kids.agent.integration.DeviceChildProfile
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.DeviceIntegrationCard
import ru.fentaro.kids.agent.integration.DeviceModuleProfile
import ru.fentaro.kids.agent.integration.DeviceTaskAction
import ru.fentaro.kids.agent.integration.DeviceWalletSnapshot
import ru.fentaro.kids.agent.integration.NotificationPermissionManager
import ru.fentaro.kids.agent.integration.ParentSettingsAccessButton
import ru.fentaro.kids.agent.integration.feltTexture
import ru.fentaro.kids.agent.persistence.PrototypeStateRepository
import ru.fentaro.kids.agent.platform.applications.ApplicationsSnapshot
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationItem
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager
import ru.fentaro.kids.domain.GameSession
import ru.fentaro.kids.domain.GameSessionEngine
import ru.fentaro.kids.domain.LocalWallet
import ru.fentaro.kids.domain.SessionStatus
import ru.fentaro.kids.domain.Tariff
import ru.fentaro.kids.domain.WalletSnapshot

// Scrollable content of the child workspace scaffold: header, section texts, notices,
// the integration card and, on the "today" section, the diagnostics and session controls.
@Composable
private fun ChildWorkspaceContent(
    scrollState: ScrollState,
    selectedSection: MutableState<ChildHomeSection>,
    online: Boolean,
    requiredAccessGranted: Boolean,
    usageAccessManager: UsageAccessManager,
    accessibilitySettingsManager: AccessibilitySettingsManager,
    notificationPermissionManager: NotificationPermissionManager,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    credentials: DeviceCredentials,
    integrationVersion: Int,
    householdTab: MutableState<ChildHouseholdTab>,
    moduleProfile: MutableState<DeviceModuleProfile?>,
    walletSnapshot: MutableState<DeviceWalletSnapshot?>,
    onboardingStep: MutableState<ChildInteractiveOnboardingStep>,
    onCredentialsUpdated: (DeviceCredentials) -> Unit,
    onOpenSupport: () -> Unit,
    onOpenParentSettings: () -> Unit,
    onDiagnosticsButtonClick: () -> Unit,
    diagnosticsRepository: DeviceDiagnosticsRepository,
    isBusy: Boolean,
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
    welcomeVisible: MutableState<Boolean>,
    onboardingTaskState: MutableState<ChildOnboardingTaskState?>,
    celebrations: SnapshotStateList<ChildCelebration>,
    diagnosticsVisible: MutableState<Boolean>,
    trackingStatus: MutableState<String>,
    applicationsSnapshot: MutableState<ApplicationsSnapshot>,
    deviceDiagnostics: MutableState<DeviceDiagnosticsSnapshot>,
    selectedApplication: MutableState<InstalledApplicationItem?>,
    gameSession: MutableState<GameSession?>,
    sessionNoticeShown: MutableState<Boolean>,
    sessionEndHandled: MutableState<Boolean>,
    sessionTickMillis: MutableLongState,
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
        if (!requiredAccessGranted) {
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
        // onboarding prompt is held back while required access is missing. A completed task action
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
            welcomeVisible.value,
            { welcomeVisible.value = false },
            { selectedSection.value = it },
            { profile -> childProfile.value = profile },
            { moduleProfile.value = it },
            { snapshot -> walletSnapshot.value = snapshot },
            if (requiredAccessGranted) onboardingAction else null,
            { onboardingTaskState.value = it },
            { action ->
                onboardingStep.value = childOnboardingStepAfterTaskAction(onboardingStep.value, action.name)
            },
            { refreshChildProfile(onCredentialsUpdated, credentials, childProfile) },
            { events ->
                // Only celebrations whose key is not shown yet are appended.
                val knownKeys = celebrations.mapTo(LinkedHashSet()) { it.key }
                // Keys are collected once into a set before adding, so each incoming event costs
                // one hash lookup instead of a scan of the list.
                celebrations.addAll(events.filter { !knownKeys.contains(it.key) })
            },
            onOpenSupport,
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
                onOpenParentSettings,
                Modifier.fillMaxWidth(),
            )
            // The hint is static text. The PIN check itself happens in ParentSettingsAccessButton
            // or onOpenParentSettings, not here.
            Text(
                text = "При каждом открытии понадобится PIN взрослого.",
                modifier = Modifier.fillMaxWidth(),
                color = Color.White.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The debug panel needs both the today section and diagnosticsVisible. The hide button
        // calls onDiagnosticsButtonClick, so the caller decides how the flag changes.
        if (selectedSection.value == ChildHomeSection.TODAY && diagnosticsVisible.value) {
            OutlinedButton(
                onClick = onDiagnosticsButtonClick,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Скрыть диагностику")
            }
            // The settings callbacks mirror those of the required-access notice but write
            // different failure texts to statusMessage.
            DiagnosticsCard(
                usageAccessGranted.value,
                accessibilityEnabled.value,
                trackingStatus.value,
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
            // The last callback re-reads device state through refreshDiagnostics, which gets the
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
                { refreshDiagnostics(diagnosticsRepository, deviceDiagnostics, statusMessage) },
            )
            // Choosing an app is disabled while isBusy. selectApplication gets the session
            // holders, the tick counter and the tracking status along with the selection.
            ApplicationsCard(
                applicationsSnapshot.value,
                selectedApplication.value,
                !isBusy,
                { application ->
                    selectApplication(
                        purchasesEnabled,
                        selectedApplication,
                        prototypeStateRepository,
                        wallet,
                        engine,
                        gameSession,
                        sessionNoticeShown,
                        sessionEndHandled,
                        sessionTickMillis,
                        trackingStatus,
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
                        sessionNoticeShown,
                        sessionEndHandled,
                        sessionTickMillis,
                        trackingStatus,
                        600L,
                        "10 минут",
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = purchasesEnabled && !isBusy && selectedApplication.value != null,
            ) {
                Text("Купить 10 минут")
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
                        sessionNoticeShown,
                        sessionEndHandled,
                        sessionTickMillis,
                        trackingStatus,
                        30L,
                        "30 секунд",
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = purchasesEnabled && !isBusy && selectedApplication.value != null,
            ) {
                Text("Купить 30 секунд")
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
                        sessionNoticeShown,
                        sessionEndHandled,
                        sessionTickMillis,
                        statusMessage,
                        prototypeStateRepository,
                        selectedApplication,
                        trackingStatus,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = usageAccessGranted.value &&
                    accessibilityEnabled.value &&
                    gameSession.value?.status in setOf(SessionStatus.RESERVED, SessionStatus.PAUSED),
            ) {
                Text("Начать сессию")
            }
            // Opening the app needs both accesses, an ACTIVE session and a selected app.
            // launchSelectedApplication reports its outcome through statusMessage.
            Button(
                onClick = { launchSelectedApplication(applicationsRepository, selectedApplication, statusMessage) },
                modifier = Modifier.fillMaxWidth(),
                enabled = usageAccessGranted.value &&
                    accessibilityEnabled.value &&
                    gameSession.value?.status == SessionStatus.ACTIVE &&
                    selectedApplication.value != null,
            ) {
                Text("Открыть приложение")
            }
            // End is allowed for a reserved, active or paused session. With no session or any
            // other status, the button is disabled.
            Button(
                onClick = {
                    endSession(
                        engine,
                        wallet,
                        purchasesEnabled,
                        gameSession,
                        walletState,
                        statusMessage,
                        prototypeStateRepository,
                        selectedApplication,
                        sessionNoticeShown,
                        sessionEndHandled,
                        sessionTickMillis,
                        trackingStatus,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = gameSession.value?.status in
                    setOf(SessionStatus.RESERVED, SessionStatus.ACTIVE, SessionStatus.PAUSED),
            ) {
                Text("Завершить сессию")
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
