/*
 * A read view of a wallet; availablePoints is the balance minus reserved points, computed at
 * construction.
 */
package ru.fentaro.kids.domain

data class WalletSnapshot(val balancePoints: Int, val reservedPoints: Int, val transactions: List<WalletTransaction>) {
    val availablePoints: Int = balancePoints - reservedPoints
}
