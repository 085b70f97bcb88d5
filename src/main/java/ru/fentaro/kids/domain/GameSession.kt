/*
 * Describes one purchased play session; remainingSeconds is computed once, when the object is
 * built.
 */
package ru.fentaro.kids.domain

data class GameSession(
    val id: String,
    val applicationId: String,
    val deviceId: String,
    val tariff: Tariff,
    val purchasedSeconds: Long,
    val usedSeconds: Long,
    val reservedPoints: Int,
    val reservationId: String,
    val createdAtEpochSeconds: Long,
    val expiresAtEpochSeconds: Long,
    val status: SessionStatus,
) {
    /**
     * Clamped at zero: 600 purchased and 650 used gives 0, not -50.
     */
    val remainingSeconds: Long = (purchasedSeconds - usedSeconds).coerceAtLeast(0L)
}
