/*
 * For values from LocalWallet.settle, capturedPoints plus refundedPoints equals the reservation's
 * points.
 */
package ru.fentaro.kids.domain

data class Settlement(val reservationId: String, val capturedPoints: Int, val refundedPoints: Int)
