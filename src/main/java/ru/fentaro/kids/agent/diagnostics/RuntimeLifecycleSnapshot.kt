/*
 * Holds the last recorded time of each runtime event, with null where none was recorded.
 */
package ru.fentaro.kids.agent.diagnostics

data class RuntimeLifecycleSnapshot(
    val lastBootCompletedAtMillis: Long?,
    val lastAccessibilityConnectedAtMillis: Long?,
    val lastAccessibilityEventAtMillis: Long?,
    val lastSoftLimitAtMillis: Long?,
)
