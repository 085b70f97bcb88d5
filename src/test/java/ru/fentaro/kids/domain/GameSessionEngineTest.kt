/*
 * GameSessionEngine: purchase and its replays, the RESERVED → ACTIVE ⇄ PAUSED → COMPLETED/EXPIRED
 * transitions with what each settles in the wallet, and export/restore.
 */
package ru.fentaro.kids.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * The tariff charges 10 points per 600 s unit and the wallet starts with 100 points. The engine
 * settles against this same wallet, so tests read balances from it.
 */
class GameSessionEngineTest {
    private val tariff = Tariff(pointsPerUnit = 10, unitSeconds = 600L)
    private val wallet = LocalWallet(100)
    private val engine = GameSessionEngine(wallet)

    /**
     * buy defaults to purchase key "p", 600 s of play, now 1_000 and a 100 s activation window;
     * under the tariff, 600 s reserves 10 points.
     */
    private fun buy(key: String = "p", seconds: Long = 600L, now: Long = 1_000L, window: Long = 100L) =
        engine.purchase(key, "game", "device", tariff, seconds, now, window)

    @Test
    fun purchaseReservesTheFullDurationAndStartsTheActivationWindow() {
        // 900 s is 1.5 units, so 15 points are reserved. The activation deadline is 1_000 + 100 =
        // 1_100, and the wallet's single reservation carries the session id as its source.
        val session = buy(seconds = 900L)
        assertEquals(SessionStatus.RESERVED, session.status)
        assertEquals(15, session.reservedPoints)
        assertEquals(1_100L, session.expiresAtEpochSeconds)
        assertEquals(15, wallet.snapshot().reservedPoints)
        assertEquals(session.id, wallet.exportState().reservations.single().sourceId)
    }

    @Test
    fun purchaseReplayReturnsTheStoredSessionAndDifferentReplayConflicts() {
        // After start, an identical replay returns the started session rather than a fresh
        // RESERVED one, and places no second hold (10 reserved). Under key "p", changing the
        // seconds or the game id conflicts.
        val session = buy()
        val started = engine.start(session.id, 1_010L)
        assertEquals(started, buy())
        assertEquals(10, wallet.snapshot().reservedPoints)
        assertThrows(IdempotencyConflictException::class.java) { buy(seconds = 1_200L) }
        assertThrows(IdempotencyConflictException::class.java) {
            engine.purchase("p", "other", "device", tariff, 600L, 1_000L, 100L)
        }
    }

    @Test
    fun failedReservationLeavesTheEngineUnchanged() {
        // 7_200 s costs 120 points, more than the 100 held, so the purchase fails. The exported
        // state stays empty, with no session and no recorded key, and key "p" can then buy
        // normally.
        assertThrows(InsufficientPointsException::class.java) { buy(seconds = 7_200L) }
        assertEquals(GameSessionEngineState(emptyList(), emptyMap()), engine.exportState())
        assertEquals(SessionStatus.RESERVED, buy(seconds = 600L).status)
    }

    @Test
    fun purchaseRejectsInvalidInput() {
        // Calls here omit the window argument, which therefore has a default. A blank game, an
        // empty device, zero seconds and a zero window are each rejected.
        assertThrows(IllegalArgumentException::class.java) { engine.purchase("p", " ", "d", tariff, 60L, 0L) }
        assertThrows(IllegalArgumentException::class.java) { engine.purchase("p", "g", "", tariff, 60L, 0L) }
        assertThrows(IllegalArgumentException::class.java) { engine.purchase("p", "g", "d", tariff, 0L, 0L) }
        assertThrows(IllegalArgumentException::class.java) { engine.purchase("p", "g", "d", tariff, 60L, 0L, 0L) }
    }

    @Test
    fun finishChargesUsedTimeAndRefundsTheRestOnce() {
        // A second finish on the COMPLETED session returns it unchanged, and the balance shows a
        // single settlement of the reservation.
        val session = buy()
        engine.start(session.id, 1_010L)
        assertEquals(61L, engine.recordUsage(session.id, 61L).usedSeconds)
        val finished = engine.finish(session.id)
        assertEquals(SessionStatus.COMPLETED, finished.status)
        assertEquals(finished, engine.finish(session.id))
        // 61 s is billed as two minutes: 2 points of the 10 reserved.
        assertEquals(98, wallet.snapshot().balancePoints)
        assertEquals(0, wallet.snapshot().reservedPoints)
    }

    @Test
    fun finishOfASessionThatNeverRanRefundsEverything() {
        // Finishing a RESERVED session that never started completes it with nothing charged and
        // the full 10 points released.
        val session = buy()
        assertEquals(SessionStatus.COMPLETED, engine.finish(session.id).status)
        assertEquals(100, wallet.snapshot().balancePoints)
        assertEquals(0, wallet.snapshot().reservedPoints)
    }

    @Test
    fun usageReachingThePurchasedTimeIsCappedAndFinishes() {
        // 700 s exceeds the 600 bought, so usedSeconds is capped at 600 and the session completes
        // in the same call. All 10 reserved points are captured, leaving 90.
        val session = buy()
        engine.start(session.id, 1_010L)
        val finished = engine.recordUsage(session.id, 700L)
        assertEquals(SessionStatus.COMPLETED, finished.status)
        assertEquals(600L, finished.usedSeconds)
        assertEquals(90, wallet.snapshot().balancePoints)
    }

    @Test
    fun usageOfAFullSecondPricedPurchaseIsChargedNoMoreThanItsReservation() {
        // Regression: 30 s at 100 points a minute reserves 50, while actualCost(30) rounds to 100.
        val session = engine.purchase("p", "game", "device", Tariff(100, 60L), 30L, 1_000L)
        engine.start(session.id, 1_010L)
        // Recording the whole 30 s completes the session, and the capture stops at the 50
        // reserved: 100 − 50 = 50 remain.
        assertEquals(SessionStatus.COMPLETED, engine.recordUsage(session.id, 30L).status)
        assertEquals(50, wallet.snapshot().balancePoints)
    }

    @Test
    fun recordUsageNeedsAnActiveSessionAndNonNegativeTime() {
        // Usage cannot be recorded on a RESERVED session, and after start a negative amount is
        // rejected.
        val session = buy()
        assertThrows(IllegalArgumentException::class.java) { engine.recordUsage(session.id, 10L) }
        engine.start(session.id, 1_010L)
        assertThrows(IllegalArgumentException::class.java) { engine.recordUsage(session.id, -1L) }
    }

    @Test
    fun pauseAndStartMoveBetweenActiveAndPausedOnly() {
        // pause on RESERVED, start on ACTIVE and start on COMPLETED all throw. Only ACTIVE→PAUSED
        // and PAUSED→ACTIVE succeed.
        val session = buy()
        assertThrows(IllegalArgumentException::class.java) { engine.pause(session.id) }
        engine.start(session.id, 1_010L)
        assertThrows(IllegalArgumentException::class.java) { engine.start(session.id, 1_020L) }
        assertEquals(SessionStatus.PAUSED, engine.pause(session.id).status)
        assertEquals(SessionStatus.ACTIVE, engine.start(session.id, 1_030L).status)
        engine.finish(session.id)
        assertThrows(IllegalArgumentException::class.java) { engine.start(session.id, 1_040L) }
    }

    @Test
    fun startAfterTheActivationWindowExpiresTheSessionAndRefundsAll() {
        val session = buy()
        // Starting at 1_100, exactly the deadline, already expires the session, so the window's
        // end is exclusive. All 10 points return, and finishing an EXPIRED session throws.
        assertEquals(SessionStatus.EXPIRED, engine.start(session.id, 1_100L).status)
        assertEquals(100, wallet.snapshot().balancePoints)
        assertEquals(0, wallet.snapshot().reservedPoints)
        assertThrows(IllegalArgumentException::class.java) { engine.finish(session.id) }
    }

    @Test
    fun startedSessionIsNotExpiredAndItsUsedTimeIsCharged() {
        // Regression: a paused session resumed after the window used to expire with nothing charged.
        val session = buy()
        // After 300 s of use and a pause, resuming at 1_200 (past the 1_100 deadline) still
        // succeeds because the session had started. Finish charges 300 s, half a unit, so 5 points
        // are taken and 95 remain.
        engine.start(session.id, 1_010L)
        engine.recordUsage(session.id, 300L)
        engine.pause(session.id)
        assertEquals(SessionStatus.ACTIVE, engine.start(session.id, 1_200L).status)
        engine.finish(session.id)
        assertEquals(95, wallet.snapshot().balancePoints)
        assertThrows(IllegalArgumentException::class.java) { engine.start(session.id, 1_300L) }
    }

    @Test
    fun restoreKeepsSessionsAndPurchaseReplays() {
        // The wallet and the engine are both rebuilt from their exports. Replaying key "p" on the
        // restored engine returns the session as it stood, active with 61 s used, and finishing it
        // then captures 2 points.
        val session = buy()
        engine.start(session.id, 1_010L)
        engine.recordUsage(session.id, 61L)
        val restoredWallet = LocalWallet.restore(wallet.exportState())
        val restored = GameSessionEngine.restore(restoredWallet, engine.exportState())
        assertEquals(engine.get(session.id), restored.purchase("p", "game", "device", tariff, 600L, 1_000L, 100L))
        assertEquals(SessionStatus.COMPLETED, restored.finish(session.id).status)
        assertEquals(98, restoredWallet.snapshot().balancePoints)
    }

    @Test
    fun restoreRejectsStateThatDoesNotMatchTheWallet() {
        // restore rejects a fresh wallet lacking the session's hold, a session marked COMPLETED
        // while its hold is still open, a state missing the purchase-key map, and usedSeconds of
        // 601 against the 600 bought. The unchanged state restores.
        val session = buy()
        val state = engine.exportState()
        assertThrows(IllegalArgumentException::class.java) { GameSessionEngine.restore(LocalWallet(100), state) }
        assertThrows(IllegalArgumentException::class.java) {
            GameSessionEngine.restore(wallet, state.copy(sessions = listOf(session.copy(status = SessionStatus.COMPLETED))))
        }
        assertThrows(IllegalArgumentException::class.java) {
            GameSessionEngine.restore(wallet, state.copy(sessionIdsByPurchaseKey = emptyMap()))
        }
        assertThrows(IllegalArgumentException::class.java) {
            GameSessionEngine.restore(wallet, state.copy(sessions = listOf(session.copy(usedSeconds = 601L))))
        }
        assertNotNull(GameSessionEngine.restore(wallet, state).getOrNull(session.id))
    }
}
