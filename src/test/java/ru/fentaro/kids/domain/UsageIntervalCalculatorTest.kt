/*
 * UsageIntervalCalculator: pairing transitions into intervals inside the window, and what an
 * interval still open at either edge of the window gives.
 */
package ru.fentaro.kids.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UsageIntervalCalculatorTest {
    /**
     * Transitions are (time, type) pairs in milliseconds, and the window is given by its start and
     * end.
     */
    private val calculator = UsageIntervalCalculator()

    private fun fg(at: Long) = UsageTransition(at, UsageTransitionType.FOREGROUND)
    private fun bg(at: Long) = UsageTransition(at, UsageTransitionType.BACKGROUND)

    @Test
    fun pairsUnsortedTransitionsIntoIntervalsAndSumsThem() {
        // Sorted by time, the events are fg100, bg300, fg500 and bg600, giving [100, 300) and
        // [500, 600). The total is 200 + 100 = 300, ending in background.
        val result = calculator.calculate(listOf(fg(500), bg(300), bg(600), fg(100)), 0L, 1_000L)
        assertEquals(listOf(UsageInterval(100, 300), UsageInterval(500, 600)), result.intervals)
        assertEquals(300L, result.usageMillis)
        assertFalse(result.foregroundAtEnd)
    }

    @Test
    fun dropsEventsOutsideTheWindowAndClosesOpenUsageAtItsEnd() {
        // In the 100–500 window, fg50 is dropped, so bg200 has nothing to close. fg300 opens
        // usage, and since bg600 lies outside the window the interval is cut at 500 and reported
        // as still foreground. Events exactly on both bounds are kept.
        val result = calculator.calculate(listOf(fg(50), bg(200), fg(300), bg(600)), 100L, 500L)
        assertEquals(listOf(UsageInterval(300, 500)), result.intervals)
        assertTrue(result.foregroundAtEnd)
        val onBounds = calculator.calculate(listOf(fg(100), bg(500)), 100L, 500L)
        assertEquals(listOf(UsageInterval(100, 500)), onBounds.intervals)
        assertFalse(onBounds.foregroundAtEnd)
    }

    @Test
    fun repeatedForegroundKeepsTheFirstStartAndStrayBackgroundIsIgnored() {
        // bg50 arrives with nothing open and is ignored. fg200 arrives while usage is already
        // open, so the start stays at 100.
        val result = calculator.calculate(listOf(bg(50), fg(100), fg(200), bg(300)), 0L, 1_000L)
        assertEquals(listOf(UsageInterval(100, 300)), result.intervals)
    }

    @Test
    fun initiallyForegroundOpensUsageAtTheWindowStart() {
        // initiallyForeground opens usage at the window start of 100, and bg200 closes it.
        val result = calculator.calculate(listOf(bg(200)), 100L, 500L, initiallyForeground = true)
        assertEquals(listOf(UsageInterval(100, 200)), result.intervals)
    }

    @Test
    fun rejectsAWindowOrIntervalEndingBeforeItStarts() {
        // A window whose end precedes its start, and an interval running from 200 back to 100, are
        // both rejected.
        assertThrows(IllegalArgumentException::class.java) { calculator.calculate(emptyList(), 500L, 100L) }
        assertThrows(IllegalArgumentException::class.java) { UsageInterval(200L, 100L) }
    }
}
