/*
 * Immutable snapshot of cached application access rules and the time they were synchronized,
 * treated as stale once older than the allowed age.
 */
package ru.fentaro.kids.agent.persistence

internal data class DeviceApplicationPolicySnapshot(
    val rules: List<CachedApplicationAccessRule>,
    val synchronizedAtEpochMillis: Long,
) {
    fun isStale(
        nowEpochMillis: Long = System.currentTimeMillis(),
        maximumAgeMillis: Long = MAXIMUM_POLICY_AGE_MILLIS,
    ): Boolean = nowEpochMillis - synchronizedAtEpochMillis > maximumAgeMillis

    companion object {
        /**
         * 48 hours in milliseconds; a snapshot exactly this old is not yet stale.
         */
        const val MAXIMUM_POLICY_AGE_MILLIS = 48 * 60 * 60 * 1000L
    }
}
