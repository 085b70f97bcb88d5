/*
 * The aggregation rules under the usage reports: launches counted on a change of package, spans
 * opened before the window, stray pauses, and the session's remaining time that only shrinks.
 */
package ru.fentaro.kids.agent.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.fentaro.kids.agent.platform.usage.ApplicationUsageEvent
import ru.fentaro.kids.agent.platform.usage.ApplicationUsageEventType.PAUSED
import ru.fentaro.kids.agent.platform.usage.ApplicationUsageEventType.RESUMED
import ru.fentaro.kids.agent.platform.usage.DailyApplicationLaunch
import ru.fentaro.kids.agent.platform.usage.ResumedApplicationEvent
import ru.fentaro.kids.agent.platform.usage.aggregateApplicationActivity
import ru.fentaro.kids.agent.platform.usage.aggregateApplicationLaunches
import ru.fentaro.kids.agent.platform.usage.monotonicSessionRemainingMillis
import ru.fentaro.kids.agent.platform.usage.reconciledSessionRemainingMillis
import ru.fentaro.kids.agent.platform.usage.totalApplicationUsageSeconds

/**
 * Calls the usage aggregation functions directly with hand-built events, so every expected value
 * can be traced by hand.
 */
class ApplicationLaunchAggregatorTest {
    @Test
    fun launchesCountOnEachChangeOfPackageEvenAcrossExcludedOnes() {
        // Events are given out of time order; the result needs both time order and trimmed names.
        // Sorted by time: " a "(1), b(2), ""(3), a(4), c(5), c(6). Trimming " a " to a gives one
        // launch, b breaks the run, a at 4 is a second launch, c at 5 a third, and c at 6 repeats.
        val events = listOf("a" to 4L, " a " to 1L, "b" to 2L, "" to 3L, "c" to 5L, "c" to 6L)
            .map { (name, at) -> ResumedApplicationEvent(name, at) }
        assertEquals(
            listOf(DailyApplicationLaunch("a", 2), DailyApplicationLaunch("c", 1)),
            aggregateApplicationLaunches(events, setOf("a", "c")),
        )
    }

    @Test
    fun activityCountsSpansOpenedBeforeTheWindowAndIgnoresPausesOfOtherPackages() {
        // a was resumed before the 10_000 window start, and b pauses at 12_000 without any earlier
        // resume.
        val events = listOf(
            ApplicationUsageEvent("a", 1_000L, RESUMED),
            ApplicationUsageEvent("b", 12_000L, PAUSED),
            ApplicationUsageEvent("a", 14_500L, PAUSED),
            ApplicationUsageEvent("b", 15_000L, RESUMED),
        )
        // b's span runs from 15_000 to the 20_000 window end, which is 5 s and one launch. a
        // counts from 10_000 to 14_500, which is 4.5 s rounded down to 4, with no launch inside
        // the window.
        assertEquals(
            listOf(DailyApplicationLaunch("b", 1, 5), DailyApplicationLaunch("a", 0, 4)),
            aggregateApplicationActivity(events, setOf("a", "b"), 10_000L, 20_000L),
        )
        // A window whose end is before its start is rejected.
        assertThrows(IllegalArgumentException::class.java) { aggregateApplicationActivity(events, setOf("a"), 2L, 1L) }
        // Int.MAX_VALUE plus 5 saturates, and the −9 does not lower the total.
        assertEquals(Int.MAX_VALUE, totalApplicationUsageSeconds(listOf(DailyApplicationLaunch("a", 1, Int.MAX_VALUE), DailyApplicationLaunch("b", 1, 5), DailyApplicationLaunch("c", 1, -9))))
    }

    @Test
    fun sessionRemainingTimeIsCappedAtThePurchaseAndTakesTheSmallestEstimate() {
        // (600 − 200 − 100) × 1000 = 300_000.
        assertEquals(300_000L, reconciledSessionRemainingMillis(600, 200, 100))
        // 600 − 200 − 500 is negative, so the result floors at 0.
        assertEquals(0L, reconciledSessionRemainingMillis(600, 200, 500))
        // A second argument of 700 exceeds 600 and is rejected.
        assertThrows(IllegalArgumentException::class.java) { reconciledSessionRemainingMillis(600, 700, 0) }
        assertEquals(40_000L, monotonicSessionRemainingMillis(50_000L, 40_000L))
        // The result is the smallest of the estimates: 30_000.
        assertEquals(30_000L, monotonicSessionRemainingMillis(50_000L, 40_000L, 30_000L))
        // A negative estimate is rejected.
        assertThrows(IllegalArgumentException::class.java) { monotonicSessionRemainingMillis(-1L, 0L) }
    }
}
