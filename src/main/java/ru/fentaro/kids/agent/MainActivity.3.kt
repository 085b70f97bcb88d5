/*
 * Keeps a child's purchased game session in step between the domain engines, Compose state holders
 * and disk storage. Small accessors read or write single Compose state values. persistState builds
 * one PrototypePersistentState from the wallet and session-engine exports and the active-session
 * fields, then saves it through the repository. purchaseSession buys a session for the selected
 * app and updates the session, wallet and notice state in that order. Only then, if
 * persistAfterPurchase is true, does it call persistState, so the snapshot already holds the new
 * session id.
 */
package ru.fentaro.kids.agent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.util.UUID
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsSnapshot
import ru.fentaro.kids.agent.integration.ChildHomeSection
import ru.fentaro.kids.agent.integration.ChildHouseholdTab
import ru.fentaro.kids.agent.integration.DeviceChildProfile
import ru.fentaro.kids.agent.integration.DeviceModuleProfile
import ru.fentaro.kids.agent.integration.DeviceWalletSnapshot
import ru.fentaro.kids.agent.persistence.PrototypePersistentState
import ru.fentaro.kids.agent.persistence.PrototypeStateRepository
import ru.fentaro.kids.agent.platform.applications.ApplicationsSnapshot
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationItem
import ru.fentaro.kids.domain.GameSession
import ru.fentaro.kids.domain.GameSessionEngine
import ru.fentaro.kids.domain.LocalWallet
import ru.fentaro.kids.domain.Tariff
import ru.fentaro.kids.domain.WalletSnapshot

/**
 * Each accessor does one read of value, longValue or intValue, or one write of value. A read made
 * during composition or inside a snapshot observer registers that state as a dependency, just like
 * reading the property directly.
 */
private fun readApplicationsSnapshot(state: MutableState<ApplicationsSnapshot?>): ApplicationsSnapshot? = state.value

private fun readFlag20(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag21(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag23(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag24(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag26(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag27(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDiagnostics(state: MutableState<DeviceDiagnosticsSnapshot?>): DeviceDiagnosticsSnapshot? = state.value

private fun readSelectedApp(state: MutableState<InstalledApplicationItem?>): InstalledApplicationItem? = state.value

private fun readWalletSnapshot(state: MutableState<WalletSnapshot>): WalletSnapshot = state.value

private fun readGameSession(state: MutableState<GameSession?>): GameSession? = state.value

private fun readText42(state: MutableState<String>): String = state.value

private fun readLong45(state: MutableState<Long?>): Long? = state.value

private fun readFlag48(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag49(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLongValue(state: MutableLongState): Long = state.longValue

private fun readText54(state: MutableState<String>): String = state.value

private fun readFlag57(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag58(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHomeSection(state: MutableState<ChildHomeSection>): ChildHomeSection = state.value

private fun readHouseholdTab(state: MutableState<ChildHouseholdTab>): ChildHouseholdTab = state.value

private fun readFlag66(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag67(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readChildProfile(state: MutableState<DeviceChildProfile>): DeviceChildProfile = state.value

private fun readModuleProfile(state: MutableState<DeviceModuleProfile>): DeviceModuleProfile = state.value

private fun readDeviceWallet(state: MutableState<DeviceWalletSnapshot>): DeviceWalletSnapshot = state.value

private fun readIntValue(state: MutableIntState): Int = state.intValue

private fun readText81(state: MutableState<String>): String = state.value

private fun readOffset86(state: MutableState<Offset>): Offset = state.value

private fun readOffset89(state: MutableState<Offset>): Offset = state.value

private fun readOnboardingStep(state: MutableState<ChildInteractiveOnboardingStep>): ChildInteractiveOnboardingStep = state.value

private fun readOnboardingTask(state: MutableState<ChildOnboardingTaskState?>): ChildOnboardingTaskState? = state.value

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
    remainingSeconds: MutableState<Long?>,
    running: MutableState<Boolean>,
    lastTickEpochSeconds: MutableLongState,
    persistenceError: MutableState<String>,
    notice: MutableState<String>,
    packageName: String? = readSelectedApp(selectedApp)?.packageName,
) {
    // The timestamp units differ. The active-session tick is in epoch seconds and
    // persistedAtEpochMillis is in milliseconds, so a reader must not compare them directly.
    // activeSessionId is null whenever no session is held in state.
    val saved = repository.save(
        PrototypePersistentState(
            wallet = walletEngine.exportState(),
            sessionEngine = sessionEngine.exportState(),
            activeSessionId = readGameSession(session)?.id,
            activeSessionPackageName = packageName,
            activeSessionRemainingSeconds = readLong45(remainingSeconds),
            activeSessionRunning = readFlag48(running),
            activeSessionLastTickEpochSeconds = readLongValue(lastTickEpochSeconds),
            persistedAtEpochMillis = System.currentTimeMillis(),
        ),
    )
    // save reports failure as false rather than throwing. On failure the in-memory state is kept,
    // and both the error text and the user notice are set. The notice write replaces any earlier
    // notice, such as the reservation message set just before this call.
    if (!saved) {
        setError(persistenceError, "Не удалось записать snapshot на диск")
        setNotice(notice, "Не удалось сохранить локальное состояние; новые покупки отключены")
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
    remainingSeconds: MutableState<Long?>,
    running: MutableState<Boolean>,
    lastTickEpochSeconds: MutableLongState,
    persistenceError: MutableState<String>,
    priceMinutes: Long,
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
            requestId = "demo-purchase:${app.packageName}:${UUID.randomUUID()}",
            appId = app.packageName,
            deviceId = "local-device",
            tariff = tariff,
            priceMinutes = priceMinutes,
            confirmedAtEpochSeconds = System.currentTimeMillis() / 1000,
        )
    }
        .fold(
            onSuccess = { purchased ->
                setGameSession(session, purchased)
                setWalletSnapshot(wallet, walletEngine.snapshot())
                setNotice(
                    notice,
                    "Для ${app.label} зарезервировано $reservedLabel",
                )
                // Snapshot is written only when persistence is still available.
                if (persistAfterPurchase) {
                    // This call must come after setGameSession. persistState reads the session
                    // from state, so calling it earlier would save the previous session id. If
                    // saving fails, the failure notice replaces the reservation notice set above.
                    persistState(
                        repository = repository,
                        walletEngine = walletEngine,
                        sessionEngine = sessionEngine,
                        selectedApp = selectedApp,
                        session = session,
                        remainingSeconds = remainingSeconds,
                        running = running,
                        lastTickEpochSeconds = lastTickEpochSeconds,
                        persistenceError = persistenceError,
                        notice = notice,
                        packageName = app.packageName,
                    )
                }
            },
            onFailure = { error ->
                setNotice(
                    notice,
                    error.message ?: "Не удалось купить сессию",
                )
            },
        )
}
