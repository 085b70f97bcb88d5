/*
 * A lease holds for 30 minutes within the same known boot. For example, checked at 1000 ms, it
 * stays valid while elapsed time is below 1_801_000. Negative values or a clock behind checkedAt
 * fail.
 */
package ru.fentaro.kids.agent.persistence

internal const val CONTROL_LEASE_MILLIS: Long = 30 * 60_000L

internal fun policyControlLeaseValid(
    checkedAt: Long,
    checkedBoot: Int,
    now: Long,
    currentBoot: Int,
): Boolean =
    checkedBoot >= 0 &&
        checkedBoot == currentBoot &&
        checkedAt >= 0 &&
        now >= checkedAt &&
        now - checkedAt < CONTROL_LEASE_MILLIS
