/*
 * Counts down one package's fixed time budget against clock values supplied by the caller, and
 * turns foreground, background, timer and reconciliation events into decisions to block or to
 * check again later. Each event first charges the time elapsed since foregroundSinceMillis, then
 * moves or clears that anchor, then builds its decision from the new state. Nothing can block
 * until configure sets a target.
 */
package ru.fentaro.kids.domain

/**
 * Чистая модель учёта времени на пакете с фиксированным бюджетом.
 *
 * Интервалы между событиями начисляются, пока целевой пакет считается находящимся в foreground,
 * то есть пока после [onForegroundPackage] не пришло событие, завершающее отсчёт.
 */
class ForegroundBudgetTracker {

    private var targetPackageName: String? = null
    private var remainingMillis: Long = 0L
    /**
     * Non-null only while the target is being counted; it marks the instant up to which time has
     * already been charged.
     */
    private var foregroundSinceMillis: Long? = null

    @Synchronized
    fun configure(targetPackageName: String, remainingMillis: Long): ForegroundBudgetSnapshot {
        require(targetPackageName.isNotBlank()) { "Пакет приложения обязателен" }
        require(remainingMillis >= 0L) { "Остаток времени не может быть отрицательным" }
        this.targetPackageName = targetPackageName
        this.remainingMillis = remainingMillis
        // Clearing the anchor without settling means time counted before reconfiguration is never
        // charged to the new budget.
        foregroundSinceMillis = null
        return snapshot()
    }

    @Synchronized
    fun clear(): ForegroundBudgetSnapshot {
        targetPackageName = null
        remainingMillis = 0L
        foregroundSinceMillis = null
        return snapshot()
    }

    @Synchronized
    fun onForegroundPackage(packageName: String, nowMillis: Long): ForegroundBudgetDecision {
        require(packageName.isNotBlank()) { "Foreground-пакет обязателен" }
        settleElapsed(nowMillis)
        // Counting starts only for the target while budget is left; any other package, or an empty
        // budget, stops it.
        foregroundSinceMillis = when {
            packageName != targetPackageName -> null
            remainingMillis <= 0L -> null
            else -> nowMillis
        }
        // This flag follows the package even when the budget is zero, so switching to an exhausted
        // target gives shouldBlock.
        return decision(targetIsForeground = packageName == targetPackageName)
    }

    @Synchronized
    fun onBackground(nowMillis: Long): ForegroundBudgetDecision {
        settleElapsed(nowMillis)
        foregroundSinceMillis = null
        return decision(targetIsForeground = false)
    }

    @Synchronized
    fun onTimer(nowMillis: Long): ForegroundBudgetDecision {
        // Read before settling, because settling clears the anchor when the budget runs out; the
        // target still counts as foreground, so the decision blocks.
        val targetWasForeground = foregroundSinceMillis != null
        settleElapsed(nowMillis)
        return decision(targetIsForeground = targetWasForeground)
    }

    /** Локальный отсчёт не может увеличить уже уменьшенный остаток. */
    @Synchronized
    fun reconcileRemaining(remainingMillis: Long, nowMillis: Long): ForegroundBudgetDecision {
        require(remainingMillis >= 0L) { "Остаток времени не может быть отрицательным" }
        val targetWasForeground = foregroundSinceMillis != null
        settleElapsed(nowMillis)
        // A lower reported remainder wins and a higher one is ignored: a local 30000 with a
        // reported 45000 keeps 30000.
        this.remainingMillis = minOf(this.remainingMillis, remainingMillis)
        foregroundSinceMillis = if (targetWasForeground && this.remainingMillis > 0L) nowMillis else null
        return decision(targetIsForeground = targetWasForeground)
    }

    /**
     * Подтверждённый usage-сигнал: отсчёт продолжается, только если подтверждённый foreground-пакет
     * совпадает с целевым.
     */
    @Synchronized
    fun reconcileConfirmedUsage(
        confirmedForegroundPackage: String,
        remainingMillis: Long,
        nowMillis: Long,
    ): ForegroundBudgetDecision {
        require(confirmedForegroundPackage.isNotBlank()) { "Подтверждённый foreground-пакет обязателен" }
        require(remainingMillis >= 0L) { "Остаток времени не может быть отрицательным" }
        settleElapsed(nowMillis)
        this.remainingMillis = minOf(this.remainingMillis, remainingMillis)
        // After clear the target is null, so no package matches and counting stays stopped.
        val confirmedTargetForeground = confirmedForegroundPackage == targetPackageName
        foregroundSinceMillis = if (confirmedTargetForeground && this.remainingMillis > 0L) {
            nowMillis
        } else {
            null
        }
        return decision(targetIsForeground = confirmedTargetForeground)
    }

    @Synchronized
    fun snapshot(): ForegroundBudgetSnapshot = ForegroundBudgetSnapshot(
        targetPackageName = targetPackageName,
        remainingMillis = remainingMillis,
        targetIsForeground = foregroundSinceMillis != null,
    )

    private fun settleElapsed(nowMillis: Long) {
        val startedAt = foregroundSinceMillis ?: return
        // A clock earlier than the anchor charges nothing instead of giving time back.
        val effectiveClock = nowMillis.coerceAtLeast(startedAt)
        // With anchor 1000, now 4000 and remaining 2000, 3000 is charged, the remainder floors at
        // 0 and the anchor clears; otherwise the anchor moves to now, so no interval is charged
        // twice.
        remainingMillis = (remainingMillis - (effectiveClock - startedAt)).coerceAtLeast(0L)
        foregroundSinceMillis = if (remainingMillis > 0L) effectiveClock else null
    }

    private fun decision(targetIsForeground: Boolean): ForegroundBudgetDecision {
        val shouldBlock = targetPackageName != null && targetIsForeground && remainingMillis == 0L
        // The delay is the whole remainder, after which onTimer should find it spent; it is null
        // whenever nothing is counting.
        val checkAfter = if (targetPackageName == null || !targetIsForeground || remainingMillis <= 0L) {
            null
        } else {
            remainingMillis
        }
        return ForegroundBudgetDecision(
            snapshot = snapshot(),
            shouldBlock = shouldBlock,
            checkAfterMillis = checkAfter,
        )
    }
}
