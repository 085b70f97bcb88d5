/*
 * Result of one activity sync: the dates synchronized, or a reason for skipping.
 */
package ru.fentaro.kids.agent.integration

import java.time.LocalDate

data class ApplicationActivitySyncResult(
    val synchronizedDates: List<LocalDate> = emptyList(),
    val skippedReason: String? = null,
)
