/*
 * Tariff pricing: reserve cost to the second, used time rounded up to minutes, and the range
 * checks.
 */
package ru.fentaro.kids.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TariffTest {
    /**
     * The rate is 10 points per 600 s unit.
     */
    private val tariff = Tariff(pointsPerUnit = 10, unitSeconds = 600L)

    @Test
    fun reserveCostChargesFullUnitsAndRoundsPartialUnitUp() {
        // 900 s is exactly 1.5 units, so it costs 15. 601 s gives 601 × 10 / 600 ≈ 10.02, rounded
        // up to 11 rather than to a second full unit of 20, so a partial unit is priced per
        // second.
        assertEquals(15, tariff.reserveCost(900L))
        assertEquals(11, tariff.reserveCost(601L))
    }

    @Test
    fun actualCostRoundsUsedTimeUpToWholeMinutes() {
        // No usage costs nothing.
        assertEquals(0, tariff.actualCost(0L))
        // 61 s is billed as 120 s: ceil(120 * 10 / 600) = 2.
        assertEquals(2, tariff.actualCost(61L))
    }

    @Test
    fun rejectsNonPositiveRatesAndDurations() {
        // A zero rate, a zero unit, a zero reserve duration and negative usage are all rejected.
        assertThrows(IllegalArgumentException::class.java) { Tariff(0, 600L) }
        assertThrows(IllegalArgumentException::class.java) { Tariff(10, 0L) }
        assertThrows(IllegalArgumentException::class.java) { tariff.reserveCost(0L) }
        assertThrows(IllegalArgumentException::class.java) { tariff.actualCost(-1L) }
    }

    @Test
    fun costOutsideTheIntRangeFails() {
        // At Int.MAX_VALUE points per second, 2 s would cost twice Int.MAX_VALUE, beyond Int, and
        // is rejected. Long.MAX_VALUE seconds overflows the Long product first, so it throws
        // ArithmeticException instead.
        val expensive = Tariff(Int.MAX_VALUE, 1L)
        assertThrows(IllegalArgumentException::class.java) { expensive.reserveCost(2L) }
        assertThrows(ArithmeticException::class.java) { expensive.reserveCost(Long.MAX_VALUE) }
    }
}
