/*
 * Hold created by LocalWallet.reserve with positive points, found both by id and by
 * idempotencyKey.
 */
package ru.fentaro.kids.domain

data class Reservation(val id: String, val idempotencyKey: String, val sourceId: String, val points: Int)
