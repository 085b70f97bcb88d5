package ru.fentaro.kids.domain

/** Результат обработки события foreground-бюджета. */
data class ForegroundBudgetDecision(
    val snapshot: ForegroundBudgetSnapshot,
    val shouldBlock: Boolean,
    val checkAfterMillis: Long?,
)
