/*
 * A read is current for the same key only when its age is 0 to 29,999 ms.
 */
package ru.fentaro.kids.agent.integration

internal data class DashboardResourceRead(
    val key: List<String>,
    val startedAtMillis: Long,
) {
    fun isCurrent(currentKey: List<String>, nowMillis: Long): Boolean =
        key == currentKey && nowMillis - startedAtMillis in 0 until DASHBOARD_RESOURCE_RECHECK_MILLIS
}
