/*
 * Turns foreground and background transitions into usage intervals clipped to a window. Events
 * outside the window are dropped, and the rest are sorted by timestamp. Each
 * foreground-to-background pair becomes one interval.
 */
package ru.fentaro.kids.domain

class UsageIntervalCalculator {
    fun calculate(
        events: List<UsageTransition>,
        windowStartMillis: Long,
        windowEndMillis: Long,
        initiallyForeground: Boolean = false,
    ): UsageReconciliation {
        require(windowEndMillis >= windowStartMillis) { "Конец окна не может быть раньше начала" }

        val intervals = mutableListOf<UsageInterval>()
        // If initiallyForeground is set, an interval is already open at the window start.
        var openStart = windowStartMillis.takeIf { initiallyForeground }
        events
            .asSequence()
            .filter { it.timestampMillis in windowStartMillis..windowEndMillis }
            .sortedBy { it.timestampMillis }
            .forEach { event ->
                when (event.type) {
                    // A repeated foreground event keeps the earliest open start.
                    UsageTransitionType.FOREGROUND -> if (openStart == null) {
                        openStart = event.timestampMillis
                    }

                    // A background event with no open interval is ignored.
                    UsageTransitionType.BACKGROUND -> openStart?.let { start ->
                        intervals += UsageInterval(start, event.timestampMillis)
                        openStart = null
                    }
                }
            }

        val foregroundAtEnd = openStart != null
        // Usage still open is closed at the window end, and foregroundAtEnd reports that it was
        // open.
        openStart?.let { start -> intervals += UsageInterval(start, windowEndMillis) }
        return UsageReconciliation(intervals = intervals, foregroundAtEnd = foregroundAtEnd)
    }
}
