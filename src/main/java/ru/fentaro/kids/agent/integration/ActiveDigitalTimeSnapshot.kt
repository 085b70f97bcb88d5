/*
 * Result of resolveActiveDigitalTime: the app, milliseconds left, and whether time is counting
 * down.
 */
package ru.fentaro.kids.agent.integration

data class ActiveDigitalTimeSnapshot(
    val applicationId: String,
    val remainingMillis: Long,
    val isRunning: Boolean
)
