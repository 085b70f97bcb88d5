/*
 * Snapshot of wallet and game-session engine state, current session, selected package and
 * usage-tracking cursor and remainder, stamped with its save time.
 */
package ru.fentaro.kids.agent.persistence

import ru.fentaro.kids.domain.GameSessionEngineState
import ru.fentaro.kids.domain.WalletState

data class PrototypePersistentState(
    val walletState: WalletState,
    val sessionEngineState: GameSessionEngineState,
    val currentSessionId: String?,
    val selectedPackageName: String?,
    val usageCursorMillis: Long?,
    val targetForegroundAtCursor: Boolean,
    val usageRemainderMillis: Long,
    val savedAtEpochMillis: Long,
)
