/*
 * ForegroundBudgetTracker: what each event charges, when counting starts and stops, when it asks
 * to block, and how reconciliation only lowers the budget.
 */
package ru.fentaro.kids.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Every test starts from a tracker configured for "game" with a 10_000 ms budget. Each time
 * argument is a millisecond reading on the caller's clock.
 */
class ForegroundBudgetTrackerTest {
    private val tracker = ForegroundBudgetTracker().apply { configure("game", 10_000L) }

    private fun remaining() = tracker.snapshot().remainingMillis

    @Test
    fun rejectsBlankPackagesAndNegativeBudgets() {
        // Every entry point that takes a package rejects a blank one, and the budget passed to
        // configure and the remaining passed to reconcileRemaining must not be negative.
        assertThrows(IllegalArgumentException::class.java) { tracker.configure(" ", 1_000L) }
        assertThrows(IllegalArgumentException::class.java) { tracker.configure("game", -1L) }
        assertThrows(IllegalArgumentException::class.java) { tracker.onForegroundPackage("", 0L) }
        assertThrows(IllegalArgumentException::class.java) { tracker.reconcileRemaining(-1L, 0L) }
        assertThrows(IllegalArgumentException::class.java) { tracker.reconcileConfirmedUsage(" ", 0L, 0L) }
    }

    @Test
    fun targetInForegroundCountsUntilBackground() {
        // Foreground at 1_000 with nothing spent asks for a check after the full 10_000 ms.
        // Background at 4_000 charges 3_000 ms, leaving 7_000, and clears the check, so a later
        // timer charges nothing.
        val decision = tracker.onForegroundPackage("game", 1_000L)
        assertFalse(decision.shouldBlock)
        assertEquals(10_000L, decision.checkAfterMillis)
        val background = tracker.onBackground(4_000L)
        assertEquals(7_000L, background.snapshot.remainingMillis)
        assertNull(background.checkAfterMillis)
        tracker.onTimer(9_000L)
        assertEquals(7_000L, remaining())
    }

    @Test
    fun anotherPackageStopsCountingWithoutBlocking() {
        tracker.onForegroundPackage("game", 0L)
        // Switching to "browser" at 2_000 charges the 2_000 ms counted since 0 and stops counting,
        // so a timer at 5_000 still leaves 8_000.
        val decision = tracker.onForegroundPackage("browser", 2_000L)
        assertFalse(decision.shouldBlock)
        assertNull(decision.checkAfterMillis)
        tracker.onTimer(5_000L)
        assertEquals(8_000L, remaining())
    }

    @Test
    fun timerPastTheBudgetBlocksTheCountingTarget() {
        tracker.onForegroundPackage("game", 0L)
        // Counting from 0, a timer at 12_000 overshoots the budget by 2_000. Remaining floors at 0
        // rather than going to -2_000, and the tracker asks to block.
        val decision = tracker.onTimer(12_000L)
        assertTrue(decision.shouldBlock)
        assertEquals(0L, decision.snapshot.remainingMillis)
    }

    @Test
    fun exhaustedTargetBlocksAsSoonAsItComesToForeground() {
        // With a zero budget, the target blocks the moment it comes to the foreground, and no
        // check is scheduled.
        tracker.configure("game", 0L)
        val decision = tracker.onForegroundPackage("game", 0L)
        assertTrue(decision.shouldBlock)
        assertNull(decision.checkAfterMillis)
    }

    @Test
    fun clockGoingBackwardsChargesNothing() {
        // A timer at 3_000, earlier than the 5_000 start, charges nothing. The timer at 6_000
        // charges 1_000, measured from 5_000, so the earlier reading did not move the start back.
        tracker.onForegroundPackage("game", 5_000L)
        tracker.onTimer(3_000L)
        assertEquals(10_000L, remaining())
        tracker.onTimer(6_000L)
        assertEquals(9_000L, remaining())
    }

    @Test
    fun configureDropsTimeCountedForTheOldBudget() {
        tracker.onForegroundPackage("game", 0L)
        // Reconfiguring while "game" counts from 0 resets the budget, and the timer at 5_000
        // leaves the full 10_000, so time counted before the configure call is not charged.
        tracker.configure("game", 10_000L)
        tracker.onTimer(5_000L)
        assertEquals(10_000L, remaining())
    }

    @Test
    fun reconcileRemainingOnlyLowersAndKeepsCounting() {
        // The budget is 30_000 and counting starts at 0. Reconciling to 45_000 at 1_000 cannot
        // raise it, so the result is 30_000 minus the 1_000 counted. Reconciling to 5_000 at 2_000
        // lowers it and schedules a check after 5_000, and the timer at 7_000 spends it all and
        // blocks.
        tracker.configure("game", 30_000L)
        tracker.onForegroundPackage("game", 0L)
        assertEquals(29_000L, tracker.reconcileRemaining(45_000L, 1_000L).snapshot.remainingMillis)
        val lowered = tracker.reconcileRemaining(5_000L, 2_000L)
        assertEquals(5_000L, lowered.snapshot.remainingMillis)
        assertEquals(5_000L, lowered.checkAfterMillis)
        assertTrue(tracker.onTimer(7_000L).shouldBlock)
    }

    @Test
    fun confirmedUsageCountsOnlyForTheTargetPackage() {
        // Reported with "game", the call leaves 10_000 and schedules a check after it. Reported
        // with "browser", remaining drops to 7_000 but the target is not in the foreground, so the
        // timer at 6_000 charges nothing.
        assertEquals(10_000L, tracker.reconcileConfirmedUsage("game", 20_000L, 0L).checkAfterMillis)
        val other = tracker.reconcileConfirmedUsage("browser", 20_000L, 3_000L)
        assertEquals(7_000L, other.snapshot.remainingMillis)
        assertFalse(other.snapshot.targetIsForeground)
        tracker.onTimer(6_000L)
        assertEquals(7_000L, remaining())
    }

    @Test
    fun nothingBlocksOrCountsAfterClear() {
        // After clear, the target coming to the foreground neither blocks nor schedules a check, a
        // confirmed-usage reconcile schedules nothing, and a timer does not block.
        tracker.clear()
        val decision = tracker.onForegroundPackage("game", 0L)
        assertFalse(decision.shouldBlock)
        assertNull(decision.checkAfterMillis)
        assertNull(tracker.reconcileConfirmedUsage("game", 0L, 1_000L).checkAfterMillis)
        assertFalse(tracker.onTimer(5_000L).shouldBlock)
    }
}
