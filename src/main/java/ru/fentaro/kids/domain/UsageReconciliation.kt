/*
 * Bundles the computed intervals with the end state; usageMillis sums their durations.
 */
package ru.fentaro.kids.domain

data class UsageReconciliation(
    val intervals: List<UsageInterval>,
    val foregroundAtEnd: Boolean,
) {
    val usageMillis: Long get() = intervals.sumOf(UsageInterval::durationMillis)
}
