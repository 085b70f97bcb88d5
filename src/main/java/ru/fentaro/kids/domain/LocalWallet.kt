/*
 * Keeps an in-memory points balance with two-phase spending: reserve places a hold, and settle
 * captures part or all of it and returns the rest. The balance drops only at settle; open holds
 * live in reservations and are summed into reservedPoints by snapshot. Both reserve and settle can
 * be repeated under the same key: an identical repeat returns the stored result, and a repeat with
 * different arguments throws IdempotencyConflictException. Every public method locks on the
 * instance, and exportState followed by restore rebuilds an equivalent wallet after its contents
 * are checked.
 */
package ru.fentaro.kids.domain

import java.util.UUID

class LocalWallet(initialBalancePoints: Int) {
  /**
   * Holds the full balance, holds included; reserve leaves it unchanged and settle subtracts only
   * the captured amount.
   */
  private var balancePoints = initialBalancePoints
  private val reservations = mutableMapOf<String, Reservation>()
  /**
   * Maps a reservation key to its reservation so that reserve can recognise a repeated request;
   * settle does not remove entries from this map.
   */
  private val reservationsByKey = mutableMapOf<String, Reservation>()
  /**
   * Keyed by the settle idempotency key, not by reservation id, so a replayed settle is answered
   * even after its reservation is removed.
   */
  private val settlementsByKey = mutableMapOf<String, Settlement>()
  private val transactions = mutableListOf<WalletTransaction>()

  init {
    require(balancePoints >= 0) { "Начальный баланс не может быть отрицательным" }
  }

  /**
   * Reached only through restore; the primary constructor has already checked that the balance is
   * not negative before this validation runs.
   */
  private constructor(initialBalancePoints: Int, restoredState: WalletState?) : this(initialBalancePoints) {
    require(restoredState == null || restoredState.reservations.map { it.id }.distinct().size == restoredState.reservations.size) {
      "Идентификаторы резервов должны быть уникальными"
    }
    require(
        restoredState == null ||
            restoredState.reservations.map { it.idempotencyKey }.distinct().size == restoredState.reservations.size,
    ) { "Idempotency key резервов должны быть уникальными" }
    restoredState?.reservations?.forEach {
      require(it.id.isNotBlank()) { "Идентификатор резерва обязателен" }
      require(it.idempotencyKey.isNotBlank()) { "Idempotency key обязателен" }
      require(it.sourceId.isNotBlank()) { "Источник резерва обязателен" }
      require(it.points > 0) { "Резерв должен быть положительным" }
    }
    // Example: balance 50 with open holds of 30 and 25 gives 55, which fails here.
    require((restoredState?.reservations?.sumOf(Reservation::points) ?: 0) <= balancePoints) {
      "Резервы не могут превышать баланс"
    }
    restoredState?.settlementsByIdempotencyKey?.forEach { (key, settlement) ->
      require(key.isNotBlank()) { "Idempotency key расчёта обязателен" }
      require(settlement.reservationId.isNotBlank()) { "Идентификатор резерва обязателен" }
      require(settlement.capturedPoints >= 0 && settlement.refundedPoints >= 0) {
        "Суммы расчёта не могут быть отрицательными"
      }
    }
    restoredState?.transactions?.forEach {
      require(it.id.isNotBlank()) { "Идентификатор транзакции обязателен" }
      require(it.sourceId.isNotBlank()) { "Источник транзакции обязателен" }
    }
    // Maps are filled only after every check passes, so a failed restore throws before any state
    // is loaded.
    restoredState?.reservations?.forEach { reservations[it.id] = it }
    restoredState?.reservations?.forEach { reservationsByKey[it.idempotencyKey] = it }
    restoredState?.settledReservations?.forEach { reservationsByKey[it.idempotencyKey] = it }
    restoredState?.let { settlementsByKey.putAll(it.settlementsByIdempotencyKey) }
    restoredState?.let { transactions.addAll(it.transactions) }
  }

  /**
   * Lists are copied, so callers cannot change the wallet through the returned snapshot.
   */
  @Synchronized
  fun snapshot(): WalletSnapshot = WalletSnapshot(
      balancePoints = balancePoints,
      reservedPoints = reservations.values.sumOf { it.points },
      transactions = transactions.toList(),
  )

  @Synchronized
  fun exportState(): WalletState = WalletState(
      balancePoints = balancePoints,
      reservations = reservations.values.toList(),
      settlementsByIdempotencyKey = settlementsByKey.toMap(),
      transactions = transactions.toList(),
      settledReservations = reservationsByKey.values.filterNot { reservations.containsKey(it.id) },
  )

  @Synchronized
  fun hasReservation(reservationId: String): Boolean = reservations.containsKey(reservationId)

  @Synchronized
  fun reserve(idempotencyKey: String, sourceId: String, points: Int): Reservation {
    require(idempotencyKey.isNotBlank()) { "Idempotency key обязателен" }
    require(sourceId.isNotBlank()) { "Источник операции обязателен" }
    require(points > 0) { "Резерв должен быть положительным" }

    // Checked before the balance, so an identical retry succeeds even when the points it holds now
    // make the wallet look short.
    reservationsByKey[idempotencyKey]?.let { existing ->
      if (existing.sourceId != sourceId || existing.points != points) throw IdempotencyConflictException()
      return existing
    }

    // Calls the synchronized snapshot from inside a synchronized method; JVM monitors are
    // re-entrant, so this does not deadlock.
    if (snapshot().availablePoints < points) {
      throw InsufficientPointsException()
    }

    val reservation = Reservation(UUID.randomUUID().toString(), idempotencyKey, sourceId, points)
    reservations[reservation.id] = reservation
    reservationsByKey[idempotencyKey] = reservation
    // Logged as a negative amount even though balancePoints is unchanged: an entry is the change in
    // available points. The later refund entry completes the record, so a settled hold's entries
    // add up to its change of the balance.
    transactions += WalletTransaction(UUID.randomUUID().toString(), WalletOperation.SESSION_RESERVE, -points, sourceId)
    return reservation
  }

  @Synchronized
  fun settle(idempotencyKey: String, reservationId: String, actualPoints: Int): Settlement {
    require(idempotencyKey.isNotBlank()) { "Idempotency key обязателен" }
    require(actualPoints >= 0) { "Списание не может быть отрицательным" }

    // A replay must match both the reservation and the captured amount; the refund is derived, so
    // it is not compared.
    settlementsByKey[idempotencyKey]?.let { existing ->
      if (existing.reservationId != reservationId || existing.capturedPoints != actualPoints) {
        throw IdempotencyConflictException()
      }
      return existing
    }

    // After a successful settle the reservation is gone, so a second settle under a new key fails
    // here.
    val reservation = reservations[reservationId] ?: error("Резерв не найден или уже закрыт")
    require(actualPoints <= reservation.points) { "Фактическое списание не может превышать резерв" }

    // Example: reserve 30, then settle 20, leaves the balance 20 lower, writes a capture and a
    // refund of +10 after the reserve's -30, and returns Settlement(id, 20, 10).
    balancePoints -= actualPoints
    check(balancePoints >= 0) { "Баланс не может стать отрицательным" }
    reservations.remove(reservationId)

    val refundedPoints = reservation.points - actualPoints

    // With zero capture, only the refund entry is written, and the reservation's full points come
    // back. The captured points left the available points with the reserve entry, so the capture
    // entry changes them by nothing more.
    if (actualPoints > 0) {
      transactions += WalletTransaction(
          UUID.randomUUID().toString(),
          WalletOperation.SESSION_CAPTURE,
          0,
          reservation.sourceId,
      )
    }
    if (refundedPoints > 0) {
      transactions += WalletTransaction(
          UUID.randomUUID().toString(),
          WalletOperation.SESSION_REFUND,
          refundedPoints,
          reservation.sourceId,
      )
    }

    // The settlement is stored only after the balance, the reservation removal and the log entries
    // are done, so a throw earlier in settle records nothing.
    return Settlement(reservationId, actualPoints, refundedPoints).also {
      settlementsByKey[idempotencyKey] = it
    }
  }

  companion object {
    fun restore(state: WalletState): LocalWallet = LocalWallet(state.balancePoints, state)
  }
}
