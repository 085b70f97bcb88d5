/*
 * Holds a span of time in milliseconds whose end never precedes its start.
 */
package ru.fentaro.kids.domain

data class UsageInterval(
    val startMillis: Long,
    val endMillis: Long,
) {
    init {
        require(endMillis >= startMillis) { "Конец интервала не может быть раньше начала" }
    }

    val durationMillis: Long get() = endMillis - startMillis
}
