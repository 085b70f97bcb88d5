/*
 * Holds a single process-wide ForegroundBudgetTracker and forwards every call to it unchanged, so
 * all callers in the process read and change the same foreground budget. configure or clear sets
 * or resets the target package and its remaining time. The on* and reconcile* methods then pass in
 * foreground, background, timer and usage events, each with a caller-supplied clock, and return
 * the tracker's decision.
 */
package ru.fentaro.kids.agent.accessibility

import ru.fentaro.kids.domain.ForegroundBudgetDecision
import ru.fentaro.kids.domain.ForegroundBudgetSnapshot
import ru.fentaro.kids.domain.ForegroundBudgetTracker

/**
 * Единый runtime живого foreground-состояния мягкого контроля.
 */
object SoftControlRuntime {
    private val tracker = ForegroundBudgetTracker()

    fun configure(targetPackageName: String, remainingMillis: Long): ForegroundBudgetSnapshot =
        tracker.configure(targetPackageName, remainingMillis)

    fun clear(): ForegroundBudgetSnapshot = tracker.clear()

    fun snapshot(): ForegroundBudgetSnapshot = tracker.snapshot()

    fun onForegroundPackage(packageName: String, nowMillis: Long): ForegroundBudgetDecision =
        tracker.onForegroundPackage(packageName, nowMillis)

    fun onBackground(nowMillis: Long): ForegroundBudgetDecision =
        tracker.onBackground(nowMillis)

    fun onTimer(nowMillis: Long): ForegroundBudgetDecision =
        tracker.onTimer(nowMillis)

    fun reconcileRemaining(remainingMillis: Long, nowMillis: Long): ForegroundBudgetDecision =
        tracker.reconcileRemaining(remainingMillis, nowMillis)

    fun reconcileConfirmedUsage(
        confirmedForegroundPackage: String,
        remainingMillis: Long,
        nowMillis: Long,
    ): ForegroundBudgetDecision =
        tracker.reconcileConfirmedUsage(confirmedForegroundPackage, remainingMillis, nowMillis)
}
