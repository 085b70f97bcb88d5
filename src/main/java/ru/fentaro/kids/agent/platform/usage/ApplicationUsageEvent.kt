/*
 * Holds one package event with its timestamp; aggregation sorts events by timestampMillis.
 */
package ru.fentaro.kids.agent.platform.usage

data class ApplicationUsageEvent(
    val packageName: String,
    val timestampMillis: Long,
    val type: ApplicationUsageEventType,
)
