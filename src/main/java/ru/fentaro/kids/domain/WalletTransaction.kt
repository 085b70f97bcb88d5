/*
 * Holds one wallet entry as a value: its operation, points and source id.
 */
package ru.fentaro.kids.domain

data class WalletTransaction(
    val id: String,
    val operation: WalletOperation,
    val points: Int,
    val sourceId: String
)
