/*
 * Lays out the child's workspace screen in Compose. A full-size Box stacks three layers: a
 * Scaffold, an optional onboarding coach, and a celebration overlay. The Scaffold's bottom bar
 * comes from ChildWorkspaceColumn, and its content goes to childWorkspaceBody together with the
 * Scaffold's inner padding. The caller owns every MutableState and both snapshot lists; these
 * composables read them through small helpers and write them back through remembered lambdas. The
 * celebration queue and pendingStarKeys are shared by the overlay and the navigation bar, so the
 * star balance in the bar can follow the animations that are still running.
 */
package ru.fentaro.kids.agent

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import ru.fentaro.kids.agent.accessibility.AccessibilitySettingsManager
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsRepository
import ru.fentaro.kids.agent.integration.ChildCelebration
import ru.fentaro.kids.agent.integration.ChildCelebrationOverlay
import ru.fentaro.kids.agent.integration.ChildFeltColors
import ru.fentaro.kids.agent.integration.ChildHomeSection
import ru.fentaro.kids.agent.integration.ChildHouseholdAddBar
import ru.fentaro.kids.agent.integration.ChildHouseholdTab
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.DeviceModuleProfile
import ru.fentaro.kids.agent.integration.DeviceWalletSnapshot
import ru.fentaro.kids.agent.integration.NotificationPermissionManager
import ru.fentaro.kids.agent.integration.childSpendableStars
import ru.fentaro.kids.agent.integration.displayedStarBalanceForCelebrations
import ru.fentaro.kids.agent.persistence.PrototypeStateRepository
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager
import ru.fentaro.kids.domain.GameSessionEngine
import ru.fentaro.kids.domain.LocalWallet
import ru.fentaro.kids.domain.Tariff

/**
 * Background colour for the Scaffold container, read once from ChildFeltColors.background when the
 * file's top-level properties are initialised.
 */
private val ChildBackground = ChildFeltColors.background

/**
 * Forwards its parameters unchanged into the bottom bar, the body, the coach and the overlay.
 * childWorkspaceBody takes them by position, so its argument order must match that function's
 * signature exactly, including the numbered bodyState values.
 */
@Composable
private fun ChildWorkspaceContent(
    onboardingActive: Boolean,
    credentials: DeviceCredentials,
    onOnboardingAction: () -> Unit,
    celebrations: SnapshotStateList<ChildCelebration>,
    pendingStarKeys: SnapshotStateList<String>,
    homeSectionState: MutableState<ChildHomeSection>,
    householdTabState: MutableState<ChildHouseholdTab>,
    showShoppingAddBarState: MutableState<Boolean>,
    moduleProfileState: MutableState<DeviceModuleProfile>,
    walletSnapshotState: MutableState<DeviceWalletSnapshot>,
    celebrationOffsetState: MutableState<Offset>,
    secondCelebrationOffsetState: MutableState<Offset>,
    scrollState: ScrollState,
    modulesEnabled: Boolean,
    usageAccessManager: UsageAccessManager,
    accessibilityManager: AccessibilitySettingsManager,
    notificationManager: NotificationPermissionManager,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    refreshTick: Int,
    onboardingStepState: MutableState<ChildInteractiveOnboardingStep>,
    onEvent: (Any?) -> Unit,
    onFirstAction: () -> Unit,
    onSecondAction: () -> Unit,
    onThirdAction: () -> Unit,
    diagnosticsRepository: DeviceDiagnosticsRepository,
    firstOption: Boolean,
    secondOption: Boolean,
    prototypeRepository: PrototypeStateRepository,
    wallet: LocalWallet,
    engine: GameSessionEngine,
    tariff: Tariff,
    installedAppsRepository: InstalledApplicationsRepository,
    bodyState1: MutableState<*>,
    bodyState2: MutableState<*>,
    bodyState3: MutableState<*>,
    bodyState4: MutableState<*>,
    bodyState5: MutableState<*>,
    bodyState6: MutableState<*>,
    counterState: MutableIntState,
    onboardingTaskState: MutableState<ChildOnboardingTaskState>,
    bodyState7: MutableState<*>,
    bodyState8: MutableState<*>,
    bodyState9: MutableState<*>,
    bodyState10: MutableState<*>,
    bodyState11: MutableState<*>,
    bodyState12: MutableState<*>,
    bodyState13: MutableState<*>,
    bodyState14: MutableState<*>,
    timestampState: MutableLongState,
    bodyState15: MutableState<*>,
) {
    // A Box draws later children above earlier ones, so the coach sits over the Scaffold and the
    // celebration overlay is drawn on top of everything.
    Box(modifier = Modifier.fillMaxSize()) {
        // The padding passed to the content lambda reserves room for the bottom bar. It goes to
        // childWorkspaceBody as the last argument so the body is not drawn underneath the
        // navigation bar.
        Scaffold(
            bottomBar = {
                ChildWorkspaceColumn(
                    celebrations,
                    pendingStarKeys,
                    homeSectionState,
                    householdTabState,
                    showShoppingAddBarState,
                    moduleProfileState,
                    walletSnapshotState,
                    celebrationOffsetState,
                    secondCelebrationOffsetState,
                )
            },
            containerColor = ChildBackground,
        ) { padding ->
            childWorkspaceBody(
                scrollState,
                homeSectionState,
                modulesEnabled,
                onboardingActive,
                usageAccessManager,
                accessibilityManager,
                notificationManager,
                launcher,
                context,
                credentials,
                refreshTick,
                householdTabState,
                moduleProfileState,
                walletSnapshotState,
                onboardingStepState,
                onEvent,
                onFirstAction,
                onSecondAction,
                onThirdAction,
                diagnosticsRepository,
                firstOption,
                secondOption,
                prototypeRepository,
                wallet,
                engine,
                tariff,
                installedAppsRepository,
                bodyState1,
                bodyState2,
                bodyState3,
                bodyState4,
                bodyState5,
                bodyState6,
                counterState,
                showShoppingAddBarState,
                onboardingTaskState,
                celebrations,
                bodyState7,
                bodyState8,
                bodyState9,
                bodyState10,
                bodyState11,
                bodyState12,
                bodyState13,
                bodyState14,
                timestampState,
                bodyState15,
                padding,
            )
        }
        // The onboarding coach is hidden while the shopping section shows its own add bar.
        if (onboardingActive && homeSection(homeSectionState) != ChildHomeSection.SHOPPING) {
            // The current step and task are read from their states on each recomposition. The same
            // onOnboardingAction lambda is passed for both callbacks, so either action on the
            // coach runs the same code.
            ChildInteractiveOnboardingCoach(
                onboardingStepOf(onboardingStepState),
                onboardingTaskOf(onboardingTaskState),
                credentials.childAgeGroup,
                onOnboardingAction,
                onOnboardingAction,
                Modifier.align(Alignment.BottomCenter).padding(horizontal = 12.dp, vertical = 104.dp),
            )
        }
        // Only the head of the celebration queue is shown, and firstOrNull passes null when the
        // queue is empty. The two offsets are positions stored by the navigation bar's callbacks.
        // Both handlers are wrapped in remember, so they keep the list instances captured on the
        // first composition.
        ChildCelebrationOverlay(
            celebrations.firstOrNull(),
            celebrationOffset(celebrationOffsetState),
            celebrationOffset2(secondCelebrationOffsetState),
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
private fun ChildWorkspaceColumn(
    celebrations: SnapshotStateList<ChildCelebration>,
    pendingStarKeys: SnapshotStateList<String>,
    homeSectionState: MutableState<ChildHomeSection>,
    householdTabState: MutableState<ChildHouseholdTab>,
    showShoppingAddBarState: MutableState<Boolean>,
    moduleProfileState: MutableState<DeviceModuleProfile>,
    walletSnapshotState: MutableState<DeviceWalletSnapshot>,
    celebrationOffsetState: MutableState<Offset>,
    secondCelebrationOffsetState: MutableState<Offset>,
) {
    // Top-aligned and start-aligned, so the add bar, when present, sits directly above the
    // navigation bar.
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // Switching away from SHOPPING drops the add bar on the next recomposition, since this
        // condition reads homeSectionState directly.
        if (homeSection(homeSectionState) == ChildHomeSection.SHOPPING) {
            // The callback only ever sets showShoppingAddBarState to true. The remembered lambda
            // keeps the state object it captured on first composition.
            ChildHouseholdAddBar(
                householdTab(householdTabState),
                remember { { setFlag(showShoppingAddBarState, true) } },
            )
        }
        // The balance starts from the spendable stars in the wallet snapshot and is adjusted by
        // displayedStarBalanceForCelebrations using the queued celebrations and the pending keys.
        // toSet copies the pending keys into a plain set on every recomposition. The two offset
        // callbacks store the positions the overlay reads. The section callback writes
        // homeSectionState, which also controls the add bar and the coach.
        ChildNavigationBar(
            homeSection(homeSectionState),
            moduleProfile(moduleProfileState),
            displayedStarBalanceForCelebrations(
                childSpendableStars(walletSnapshot(walletSnapshotState)),
                celebrations,
                pendingStarKeys.toSet(),
            ),
            remember { { offset: Offset -> setCelebrationOffset(celebrationOffsetState, offset) } },
            remember { { offset: Offset -> setCelebrationOffset2(secondCelebrationOffsetState, offset) } },
            remember { { section: ChildHomeSection -> setHomeSection(homeSectionState, section) } },
        )
    }
}
