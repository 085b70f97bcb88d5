/*
 * LocalWallet's two-phase spending: reserve and settle, their idempotent replays and conflicts,
 * the error paths, and export/restore.
 */
package ru.fentaro.kids.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class LocalWalletTest {
    /**
     * log reduces each transaction to an (operation, points) pair so tests compare histories
     * compactly.
     */
    private fun LocalWallet.log() = snapshot().transactions.map { it.operation to it.points }

    @Test
    fun reserveHoldsPointsWithoutChangingTheBalance() {
        // The hold appears in the log as −30 while the balance stays 100; available is balance
        // minus reserved, 100 − 30 = 70.
        val wallet = LocalWallet(100)
        wallet.reserve("k", "session", 30)
        val snapshot = wallet.snapshot()
        assertEquals(100, snapshot.balancePoints)
        assertEquals(30, snapshot.reservedPoints)
        assertEquals(70, snapshot.availablePoints)
        assertEquals(listOf(WalletOperation.SESSION_RESERVE to -30), wallet.log())
        assertEquals("session", snapshot.transactions.single().sourceId)
    }

    @Test
    fun reserveBeyondAvailablePointsThrowsInsufficientPoints() {
        // With 30 of 50 held, 20 remain available, so a second 30-point hold fails and the
        // existing hold is unchanged.
        val wallet = LocalWallet(50)
        wallet.reserve("a", "s1", 30)
        assertThrows(InsufficientPointsException::class.java) { wallet.reserve("b", "s2", 30) }
        assertEquals(30, wallet.snapshot().reservedPoints)
    }

    @Test
    fun identicalReserveReplayReturnsTheSameReservationEvenWhenShort() {
        // The first call holds all 30 points, so a fresh 30-point hold would be short. The
        // identical replay still returns the very same object, with no second hold or log entry,
        // so replays are matched before funds are checked.
        val wallet = LocalWallet(30)
        val first = wallet.reserve("k", "s", 30)
        assertSame(first, wallet.reserve("k", "s", 30))
        assertEquals(30, wallet.snapshot().reservedPoints)
        assertEquals(1, wallet.snapshot().transactions.size)
    }

    @Test
    fun reserveReplayWithOtherArgumentsConflicts() {
        // The same key with a different sourceId or a different point count is a conflict, not a
        // new hold.
        val wallet = LocalWallet(100)
        wallet.reserve("k", "s", 30)
        assertThrows(IdempotencyConflictException::class.java) { wallet.reserve("k", "other", 30) }
        assertThrows(IdempotencyConflictException::class.java) { wallet.reserve("k", "s", 20) }
    }

    @Test
    fun rejectsInvalidInput() {
        // Each call here is rejected: a negative opening balance, a blank key, an empty source,
        // zero points, an empty settle key, a negative capture, or a capture of 11 from a 10-point
        // hold. None of the failed calls moves the balance or the hold.
        assertThrows(IllegalArgumentException::class.java) { LocalWallet(-1) }
        val wallet = LocalWallet(100)
        assertThrows(IllegalArgumentException::class.java) { wallet.reserve(" ", "s", 10) }
        assertThrows(IllegalArgumentException::class.java) { wallet.reserve("k", "", 10) }
        assertThrows(IllegalArgumentException::class.java) { wallet.reserve("k", "s", 0) }
        val reservation = wallet.reserve("k", "s", 10)
        assertThrows(IllegalArgumentException::class.java) { wallet.settle("", reservation.id, 5) }
        assertThrows(IllegalArgumentException::class.java) { wallet.settle("x", reservation.id, -1) }
        assertThrows(IllegalArgumentException::class.java) { wallet.settle("x", reservation.id, 11) }
        assertEquals(100, wallet.snapshot().balancePoints)
        assertEquals(10, wallet.snapshot().reservedPoints)
    }

    @Test
    fun settleCapturesActualPointsAndRefundsTheRest() {
        val wallet = LocalWallet(100)
        val reservation = wallet.reserve("k", "s", 30)
        assertEquals(Settlement(reservation.id, 20, 10), wallet.settle("settle", reservation.id, 20))
        val snapshot = wallet.snapshot()
        assertEquals(80, snapshot.balancePoints)
        assertEquals(0, snapshot.reservedPoints)
        assertEquals(
            listOf(
                WalletOperation.SESSION_RESERVE to -30,
                WalletOperation.SESSION_CAPTURE to 0,
                WalletOperation.SESSION_REFUND to 10,
            ),
            wallet.log(),
        )
        // The history adds up to the balance's change.
        assertEquals(-20, snapshot.transactions.sumOf { it.points })
    }

    @Test
    fun settleLogsOnlyNonZeroCaptureAndRefund() {
        // Settling 0 logs only a 30-point refund, and settling all 40 logs only a zero-point
        // capture; drop(2) skips the two reserve entries. The balance ends at 100 − 40 = 60.
        val wallet = LocalWallet(100)
        val free = wallet.reserve("a", "s1", 30)
        val full = wallet.reserve("b", "s2", 40)
        wallet.settle("free", free.id, 0)
        wallet.settle("full", full.id, 40)
        assertEquals(
            listOf(WalletOperation.SESSION_REFUND to 30, WalletOperation.SESSION_CAPTURE to 0),
            wallet.log().drop(2),
        )
        assertEquals(60, wallet.snapshot().balancePoints)
    }

    @Test
    fun settleReplayReturnsTheStoredSettlementAndDifferentReplayConflicts() {
        // An identical settle replay returns the same Settlement instance and leaves the balance
        // at 80. The same key with other points, or with the other open reservation, conflicts;
        // using an open reservation shows the conflict comes from mismatched arguments, not an
        // unknown id.
        val wallet = LocalWallet(100)
        val reservation = wallet.reserve("k", "s", 30)
        val other = wallet.reserve("k2", "s2", 10)
        val settlement = wallet.settle("settle", reservation.id, 20)
        assertSame(settlement, wallet.settle("settle", reservation.id, 20))
        assertEquals(80, wallet.snapshot().balancePoints)
        assertThrows(IdempotencyConflictException::class.java) { wallet.settle("settle", reservation.id, 10) }
        assertThrows(IdempotencyConflictException::class.java) { wallet.settle("settle", other.id, 20) }
    }

    @Test
    fun settleOfAClosedOrUnknownReservationFails() {
        // A second settlement of a closed hold under a new key, and a settlement of an unknown id,
        // both throw IllegalStateException. The balance reflects only the first 10-point capture.
        val wallet = LocalWallet(100)
        val reservation = wallet.reserve("k", "s", 30)
        wallet.settle("first", reservation.id, 10)
        assertThrows(IllegalStateException::class.java) { wallet.settle("second", reservation.id, 10) }
        assertThrows(IllegalStateException::class.java) { wallet.settle("third", "missing", 0) }
        assertEquals(90, wallet.snapshot().balancePoints)
    }

    @Test
    fun restoreRebuildsOpenReservationsAndSettlementReplays() {
        // One hold of 30 stays open while one of 20 is settled at 5. Replays on the restored
        // wallet return equal values, not the same instances, and the open hold can still be
        // settled in full.
        val wallet = LocalWallet(100)
        val open = wallet.reserve("open", "s1", 30)
        val closed = wallet.reserve("closed", "s2", 20)
        val settlement = wallet.settle("settle", closed.id, 5)
        val restored = LocalWallet.restore(wallet.exportState())
        assertEquals(wallet.snapshot(), restored.snapshot())
        assertEquals(open, restored.reserve("open", "s1", 30))
        assertEquals(settlement, restored.settle("settle", closed.id, 5))
        // The settled hold's key is kept too: its replay places no second hold.
        assertEquals(closed, restored.reserve("closed", "s2", 20))
        assertEquals(Settlement(open.id, 30, 0), restored.settle("finish", open.id, 30))
    }

    @Test
    fun restoreRejectsInconsistentState() {
        // state builds a WalletState from a balance and holds, with no settlements and an empty
        // log.
        val reservation = Reservation("r", "k", "s", 30)
        fun state(balance: Int, vararg reservations: Reservation) =
            WalletState(balance, reservations.toList(), emptyMap(), emptyList())
        // restore rejects holds above the balance (30 against 20), one id under two keys, one key
        // under two ids, a zero-point hold, and a settlement with a negative capture.
        assertThrows(IllegalArgumentException::class.java) { LocalWallet.restore(state(20, reservation)) }
        assertThrows(IllegalArgumentException::class.java) {
            LocalWallet.restore(state(100, reservation, reservation.copy(idempotencyKey = "k2")))
        }
        assertThrows(IllegalArgumentException::class.java) {
            LocalWallet.restore(state(100, reservation, reservation.copy(id = "r2")))
        }
        assertThrows(IllegalArgumentException::class.java) {
            LocalWallet.restore(state(100, reservation.copy(points = 0)))
        }
        assertThrows(IllegalArgumentException::class.java) {
            LocalWallet.restore(
                WalletState(100, emptyList(), mapOf("k" to Settlement("r", -1, 0)), emptyList()),
            )
        }
    }
}
