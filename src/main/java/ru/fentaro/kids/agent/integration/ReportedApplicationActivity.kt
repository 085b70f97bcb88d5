/*
 * Records launches and seconds used for one application; quota seconds default to the used
 * seconds.
 */
package ru.fentaro.kids.agent.integration

data class ReportedApplicationActivity(
    val applicationId: String,
    val launchCount: Int,
    val usedSeconds: Int,
    val quotaUsedSeconds: Int = usedSeconds
)
