package ru.fentaro.kids.domain

/** Снимок состояния foreground-бюджета. */
data class ForegroundBudgetSnapshot(
    val targetPackageName: String?,
    val remainingMillis: Long,
    val targetIsForeground: Boolean,
)
