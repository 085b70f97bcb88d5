/*
 * Converts time into a point cost. reserveCost prices a requested duration to the second, while
 * actualCost first rounds used time up to whole minutes. Both then use the same proportional
 * pricing routine.
 */
package ru.fentaro.kids.domain

data class Tariff(
    val pointsPerUnit: Int,
    val unitSeconds: Long,
) {
    init {
        require(pointsPerUnit > 0) { "Стоимость должна быть положительной" }
        require(unitSeconds > 0) { "Интервал тарифа должен быть положительным" }
    }

    fun reserveCost(durationSeconds: Long): Int {
        require(durationSeconds > 0) { "Продолжительность должна быть положительной" }
        return costForChargeableSeconds(durationSeconds)
    }

    fun actualCost(usedSeconds: Long): Int {
        require(usedSeconds >= 0) { "Использованное время не может быть отрицательным" }
        // Zero usage costs nothing and skips minute rounding.
        if (usedSeconds == 0L) return 0

        // Used time is billed in whole minutes, rounded up.
        val chargeableMinutes = ceilDiv(usedSeconds, SECONDS_PER_MINUTE)
        return costForChargeableSeconds(chargeableMinutes * SECONDS_PER_MINUTE)
    }

    // Full units cost pointsPerUnit each; a partial unit is charged proportionally, rounded up.
    private fun costForChargeableSeconds(seconds: Long): Int {
        val fullUnits = seconds / unitSeconds
        val remainder = seconds % unitSeconds
        // Example: at 10 points per 600 s, 900 s is one full unit (10) plus ceil(300*10/600)=5, a
        // total of 15. The exact operations throw ArithmeticException on Long overflow.
        val remainderCost = if (remainder == 0L) 0L else ceilDiv(Math.multiplyExact(remainder, pointsPerUnit.toLong()), unitSeconds)
        val total = Math.addExact(Math.multiplyExact(fullUnits, pointsPerUnit.toLong()), remainderCost)
        require(total <= Int.MAX_VALUE) { "Стоимость превышает допустимый диапазон" }
        return total.toInt()
    }

    /**
     * Adds one to the quotient whenever there is a remainder, so the positive values used here
     * round up.
     */
    private fun ceilDiv(value: Long, divisor: Long): Long = (value / divisor) + if (value % divisor == 0L) 0L else 1L

    private companion object {
        const val SECONDS_PER_MINUTE = 60L
    }
}
