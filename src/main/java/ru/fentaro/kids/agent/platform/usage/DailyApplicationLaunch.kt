/*
 * One application's activity in a day: launches, foreground seconds and the part of them that
 * falls outside the quota exclusions (all of it when there are none).
 */
package ru.fentaro.kids.agent.platform.usage

data class DailyApplicationLaunch(
    val packageName: String,
    val launchCount: Int,
    val usedSeconds: Int = 0,
    val usedOutsideControlSeconds: Int = usedSeconds,
)
