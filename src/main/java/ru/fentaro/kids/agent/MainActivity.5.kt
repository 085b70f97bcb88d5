/*
 * Turns child-workspace button actions into calls on the session engine, wallet and app
 * repositories. Results go into Compose state holders and a status notice string. It also exposes
 * live network availability and two notice cards. Session handlers read the current session from
 * sessionState, replace it with what the engine returns, refresh the wallet snapshot, and
 * configure or clear SoftControlRuntime. When the running flag is true, each mutating handler ends
 * with childWorkspacePersistState, so saving always sees the in-memory state already updated. The
 * network helper keeps a Boolean in step with default-network callbacks for as long as its
 * composable stays in composition.
 */
package ru.fentaro.kids.agent

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.fentaro.kids.agent.accessibility.SoftControlRuntime
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsRepository
import ru.fentaro.kids.agent.diagnostics.DeviceDiagnosticsSnapshot
import ru.fentaro.kids.agent.integration.DeviceChildProfile
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.persistence.PrototypeStateRepository
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationItem
import ru.fentaro.kids.agent.platform.applications.InstalledApplicationsRepository
import ru.fentaro.kids.domain.GameSession
import ru.fentaro.kids.domain.GameSessionEngine
import ru.fentaro.kids.domain.LocalWallet
import ru.fentaro.kids.domain.SessionStatus

// This file holds part of the top-level functions of MainActivity.kt. It covers the child workspace
// action handlers (age group, diagnostics copy, app launch, session start and finish), the
// network availability state, and the offline and parent action notices.
//
// Members declared in other parts that this part uses:
//   private fun diagnosticsSnapshotOf(state: MutableState<DeviceDiagnosticsSnapshot?>): DeviceDiagnosticsSnapshot?
//   private fun selectedAppOf(state: MutableState<InstalledApplicationItem?>): InstalledApplicationItem?
//   private fun sessionOf(state: MutableState<GameSession?>): GameSession?
//   private fun setFlag(state: MutableState<Boolean>, value: Boolean)
//   private fun profileOf(state: MutableState<DeviceChildProfile?>): DeviceChildProfile?
//   private fun setSelectedApp(state: MutableState<InstalledApplicationItem?>, item: InstalledApplicationItem)
//   private fun setWalletSnapshot(state: MutableState<WalletSnapshot>, snapshot: WalletSnapshot)
//   private fun setSession(state: MutableState<GameSession?>, session: GameSession)
//   private fun setStatusMessage(state: MutableState<String>, text: String)
//   private fun setStartedAt(state: MutableState<Long?>, value: Long?)
//   private fun setElapsed(state: MutableLongState, value: Long)
//   private fun childWorkspacePersistState(repository: PrototypeStateRepository, wallet: LocalWallet, engine: GameSessionEngine, appState: MutableState<InstalledApplicationItem?>, sessionState: MutableState<GameSession?>, startedAt: MutableState<Long?>, paused: MutableState<Boolean>, elapsed: MutableLongState, timeState: MutableState<GameSession?>, notice: MutableState<String>, packageName: String? = null)

private fun resolveAgeGroup(
    onAgeGroup: (String) -> Unit,
    credentials: DeviceCredentials,
    profile: MutableState<DeviceChildProfile?>,
) {
    // The loaded profile's age group wins. The group from credentials is used only when no profile
    // is held.
    onAgeGroup(profileOf(profile)?.ageGroup ?: credentials.childAgeGroup)
}

private fun copyDiagnosticsReport(
    repository: DeviceDiagnosticsRepository,
    diagnostics: MutableState<DeviceDiagnosticsSnapshot?>,
    notice: MutableState<String>,
) {
    // A missing snapshot and a false result from copyReport both lead to the failure notice. The
    // null-safe let yields null for a missing snapshot, and only true passes the == true check.
    val snapshot = diagnosticsSnapshotOf(diagnostics)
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
 * The selection always updates in memory. Persisting happens only when running is true, and it
 * passes the picked package name explicitly, so a pick made while not running is not saved by this
 * call.
 */
private fun onAppPicked(
    running: Boolean,
    itemState: MutableState<InstalledApplicationItem?>,
    repository: PrototypeStateRepository,
    wallet: LocalWallet,
    engine: GameSessionEngine,
    sessionState: MutableState<GameSession?>,
    startedAt: MutableState<Long?>,
    paused: MutableState<Boolean>,
    elapsed: MutableLongState,
    timeState: MutableState<GameSession?>,
    notice: MutableState<String>,
    item: InstalledApplicationItem,
) {
    setSelectedApp(itemState, item)
    if (running) {
        childWorkspacePersistState(
            repository = repository,
            wallet = wallet,
            engine = engine,
            appState = itemState,
            sessionState = sessionState,
            startedAt = startedAt,
            paused = paused,
            elapsed = elapsed,
            timeState = timeState,
            notice = notice,
            packageName = item.packageName,
        )
    }
}

private fun startSession(
    engine: GameSessionEngine,
    wallet: LocalWallet,
    running: Boolean,
    sessionState: MutableState<GameSession?>,
    walletState: MutableState<WalletSnapshot>,
    startedAt: MutableState<Long?>,
    paused: MutableState<Boolean>,
    elapsed: MutableLongState,
    notice: MutableState<String>,
    repository: PrototypeStateRepository,
    appState: MutableState<InstalledApplicationItem?>,
    timeState: MutableState<GameSession?>,
) {
    // One wall-clock reading feeds both the engine, in whole seconds, and startedAt, in
    // milliseconds, so the two agree. For example, 125750 ms becomes 125 s for the engine.
    val now = System.currentTimeMillis()
    // requireNotNull throws IllegalArgumentException when no session is held, so this handler must
    // only run once a session exists.
    val started = engine.start(requireNotNull(sessionOf(sessionState)).id, now / 1000)
    setSession(sessionState, started)
    // The wallet snapshot is refreshed on both branches, since the expired branch tells the user
    // the reserve was returned.
    setWalletSnapshot(walletState, wallet.snapshot())
    // Only an ACTIVE result starts the local timer: startedAt is set, pause is cleared and elapsed
    // is reset to zero. Any other status clears the soft control and reports expiry instead.
    if (started.status == SessionStatus.ACTIVE) {
        setStartedAt(startedAt, now)
        setFlag(paused, value = false)
        setElapsed(elapsed, 0L)
        // The control is tied to the session's applicationId. Its limit is remainingSeconds in
        // milliseconds, so 900 s becomes 900000 ms.
        SoftControlRuntime.configure(started.applicationId, started.remainingSeconds * 1000L)
        setStatusMessage(notice, "Сессия запущена — теперь откройте выбранное приложение")
    } else {
        SoftControlRuntime.clear()
        setStatusMessage(notice, "Срок активации сессии истёк, резерв возвращён")
    }
    if (running) {
        childWorkspacePersistState(repository, wallet, engine, appState, sessionState, startedAt, paused, elapsed, timeState, notice)
    }
}

private fun launchApp(
    repository: InstalledApplicationsRepository,
    selectedApp: MutableState<InstalledApplicationItem?>,
    notice: MutableState<String>,
) {
    // This throws when no app is selected. The notice shows the label, while the launch uses the
    // package name.
    val target = requireNotNull(selectedAppOf(selectedApp))
    val started = repository.launch(target.packageName)
    setStatusMessage(
        notice,
        if (started) "Открыто ${target.label}; время сверится при возврате" else "Не удалось открыть ${target.label}",
    )
}

private fun finishSession(
    engine: GameSessionEngine,
    wallet: LocalWallet,
    running: Boolean,
    sessionState: MutableState<GameSession?>,
    walletState: MutableState<WalletSnapshot>,
    notice: MutableState<String>,
    repository: PrototypeStateRepository,
    appState: MutableState<InstalledApplicationItem?>,
    startedAt: MutableState<Long?>,
    paused: MutableState<Boolean>,
    elapsed: MutableLongState,
    timeState: MutableState<GameSession?>,
) {
    // The finished session replaces the held one. SoftControlRuntime is cleared right after so its
    // limit no longer applies, and the wallet is re-read so the returned remainder shows up.
    setSession(sessionState, engine.finish(requireNotNull(sessionOf(sessionState)).id))
    SoftControlRuntime.clear()
    setWalletSnapshot(walletState, wallet.snapshot())
    setStatusMessage(notice, "Сессия завершена, остаток резерва возвращён")
    if (running) {
        childWorkspacePersistState(repository, wallet, engine, appState, sessionState, startedAt, paused, elapsed, timeState, notice)
    }
}

/**
 * Returns whether a validated network is present, recomputing it on every default-network callback
 * while this stays in composition.
 */
@Composable
private fun rememberChildNetworkAvailable(context: Context): Boolean {
    val connectivity = remember(context) { context.getSystemService(ConnectivityManager::class.java) }
    val scope = rememberCoroutineScope()
    // The value is seeded synchronously from the current network, so the first frame is right
    // before any callback arrives. It is keyed on connectivity, so a new manager resets it.
    var available by remember(connectivity) { mutableStateOf(connectivity!!.hasValidatedNetwork()) }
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
