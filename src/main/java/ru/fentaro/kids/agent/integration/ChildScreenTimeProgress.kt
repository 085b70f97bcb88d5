/*
 * Holds a screen-time progress snapshot: minutes used against the limit, a fraction and an
 * over-limit flag.
 */
package ru.fentaro.kids.agent.integration

data class ChildScreenTimeProgress(
    val usedMinutes: Int,
    val limitMinutes: Int,
    val fraction: Float,
    val overLimit: Boolean
)
