/*
 * Groups a wallet's balance, its reservations, its settlements keyed by idempotency key, and its
 * transaction history. settledReservations keeps the settled holds, so a replayed reserve is still
 * recognised after a restore.
 */
package ru.fentaro.kids.domain

data class WalletState(
    val balancePoints: Int,
    val reservations: List<Reservation>,
    val settlementsByIdempotencyKey: Map<String, Settlement>,
    val transactions: List<WalletTransaction>,
    val settledReservations: List<Reservation> = emptyList(),
)
