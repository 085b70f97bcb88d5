/*
 * Holds per-application daily entries together with an optional error message.
 */
package ru.fentaro.kids.agent.platform.usage

data class ApplicationLaunchesSnapshot(
    val applications: List<DailyApplicationLaunch>,
    val errorMessage: String? = null,
)
