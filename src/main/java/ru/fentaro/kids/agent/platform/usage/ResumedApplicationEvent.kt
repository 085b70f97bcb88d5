/*
 * One resume of an application's activity, the input to launch counting.
 */
package ru.fentaro.kids.agent.platform.usage

data class ResumedApplicationEvent(
    val packageName: String,
    val timestampMillis: Long,
)
