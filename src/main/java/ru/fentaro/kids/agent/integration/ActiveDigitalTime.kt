/*
 * Merges a stored active-device session with the live foreground budget into one snapshot, then
 * formats the remaining time and a Russian status label for display.
 */
package ru.fentaro.kids.agent.integration

import kotlin.math.min
import ru.fentaro.kids.agent.persistence.ActiveDeviceSession
import ru.fentaro.kids.domain.ForegroundBudgetSnapshot

fun resolveActiveDigitalTime(
    storedSession: ActiveDeviceSession?,
    runtimeSnapshot: ForegroundBudgetSnapshot
): ActiveDigitalTimeSnapshot? {
    val stored = storedSession ?: return null
    val sameApplication = runtimeSnapshot.targetPackageName == stored.applicationId
    return ActiveDigitalTimeSnapshot(
        applicationId = stored.applicationId,
        remainingMillis = if (sameApplication) {
            // Only when the live target is the same app can its budget tighten the stored one; min
            // keeps the smaller, e.g. stored 90000 and runtime 60000 give 60000.
            min(stored.remainingMillis, runtimeSnapshot.remainingMillis)
        } else {
            stored.remainingMillis
        },
        isRunning = sameApplication && runtimeSnapshot.targetIsForeground
    )
}

fun formatDigitalTimeRemaining(remainingMillis: Long): String {
    // Negative values clamp to zero and partial seconds round up: 1 ms shows 0:01, 61000 ms shows
    // 1:01, 3661000 ms shows 1:01:01.
    val totalSeconds = (remainingMillis.coerceAtLeast(0) + 999) / 1_000
    val hours = totalSeconds / 3_600
    val minutes = totalSeconds % 3_600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}

fun activeDigitalTimeLabel(remainingMillis: Long, isRunning: Boolean): String {
    val time = formatDigitalTimeRemaining(remainingMillis)
    val state = if (isRunning) "время идёт" else "на паузе"
    return "Осталось $time • $state"
}
