/*
 * Tracks paid play sessions for an application on a device and holds points for each one in a
 * LocalWallet. purchase reserves points and stores a RESERVED session; start, pause and
 * recordUsage move it between ACTIVE and PAUSED. finish or expiry settles the reservation and
 * closes the session as COMPLETED or EXPIRED. Two maps, guarded by the instance monitor, are
 * shared by every method, and exportState and restore carry them across instances.
 */
package ru.fentaro.kids.domain

import java.util.UUID

/**
 * The primary constructor is private, so a restored state can only arrive through restore and is
 * always validated in init.
 */
class GameSessionEngine private constructor(
    private val wallet: LocalWallet,
    restoredState: GameSessionEngineState?,
) {
    constructor(wallet: LocalWallet) : this(wallet, restoredState = null)

    /**
     * Maps a session id to its latest snapshot; each transition replaces the entry with a copy.
     */
    private val sessions = mutableMapOf<String, GameSession>()
    /**
     * Maps a purchase idempotency key to a session id, so purchase can answer repeated requests.
     */
    private val sessionIdsByPurchaseKey = mutableMapOf<String, String>()

    init {
        // A restored state must be consistent with the wallet's open reservations.
        if (restoredState != null) {
            require(restoredState.sessions.map { it.id }.distinct().size == restoredState.sessions.size) {
                "Идентификаторы сессий должны быть уникальными"
            }
            val reservationsById = wallet.exportState().reservations.associateBy { it.id }
            restoredState.sessions.forEach { session ->
                require(session.id.isNotBlank()) { "Идентификатор сессии обязателен" }
                require(session.applicationId.isNotBlank()) { "Приложение обязательно" }
                require(session.deviceId.isNotBlank()) { "Устройство обязательно" }
                require(session.reservationId.isNotBlank()) { "Идентификатор резерва обязателен" }
                require(session.purchasedSeconds > 0) { "Купленное время должно быть положительным" }
                require(session.usedSeconds in 0..session.purchasedSeconds) {
                    "Использованное время должно находиться в границах сессии"
                }
                require(session.reservedPoints > 0) { "Резерв сессии должен быть положительным" }
                // RESERVED, ACTIVE and PAUSED sessions must still hold their wallet reservation
                // with the same source id and points; COMPLETED or EXPIRED ones must have had
                // theirs settled.
                if (session.status in OPEN_SESSION_STATUSES) {
                    val reservation = requireNotNull(reservationsById[session.reservationId]) {
                        "Открытая сессия должна иметь резерв в кошельке"
                    }
                    require(
                        reservation.sourceId == session.id &&
                            reservation.points == session.reservedPoints
                    ) {
                        "Резерв открытой сессии не соответствует сессии"
                    }
                } else {
                    require(!wallet.hasReservation(session.reservationId)) {
                        "Закрытая сессия не должна иметь открытый резерв"
                    }
                }
            }
            restoredState.sessionIdsByPurchaseKey.forEach { (purchaseKey, sessionId) ->
                require(purchaseKey.isNotBlank()) { "Purchase key обязателен" }
                require(restoredState.sessions.any { it.id == sessionId }) {
                    "Purchase key ссылается на неизвестную сессию"
                }
            }
            // Together with the check above, this means the key values and the session ids form
            // the same set, so every session can be reached by some purchase key.
            require(restoredState.sessionIdsByPurchaseKey.values.toSet() ==
                restoredState.sessions.map { it.id }.toSet()) {
                "Каждая сессия должна иметь purchase key"
            }
            restoredState.sessions.forEach { session -> sessions[session.id] = session }
            sessionIdsByPurchaseKey.putAll(restoredState.sessionIdsByPurchaseKey)
        }
    }

    @Synchronized
    fun purchase(
        idempotencyKey: String,
        applicationId: String,
        deviceId: String,
        tariff: Tariff,
        durationSeconds: Long,
        nowEpochSeconds: Long,
        activationWindowSeconds: Long = DEFAULT_ACTIVATION_WINDOW_SECONDS,
    ): GameSession {
        require(applicationId.isNotBlank()) { "Приложение обязательно" }
        require(deviceId.isNotBlank()) { "Устройство обязательно" }
        require(durationSeconds > 0) { "Продолжительность должна быть положительной" }
        require(activationWindowSeconds > 0) { "Срок активации должен быть положительным" }
        // A repeated key returns the earlier session only if the request is the same.
        val existingSessionId = sessionIdsByPurchaseKey[idempotencyKey]
        // A retry asking for 3600 seconds after 1800 were bought throws
        // IdempotencyConflictException. A retry with the same four values gets the stored session
        // in whatever status it now has, and no new reservation is made.
        if (existingSessionId != null) {
            val existingSession = sessions.getValue(existingSessionId)
            if (
                existingSession.applicationId != applicationId ||
                existingSession.deviceId != deviceId ||
                existingSession.tariff != tariff ||
                existingSession.purchasedSeconds != durationSeconds
            ) {
                throw IdempotencyConflictException()
            }
            return existingSession
        }

        val sessionId = UUID.randomUUID().toString()
        // Points are reserved for the whole purchased duration up front; finish later charges only
        // for the time actually used.
        val reservedPoints = tariff.reserveCost(durationSeconds)
        // The prefix keeps purchase keys apart from the finish and expire settle keys. If reserve
        // throws, neither map has been changed.
        val reservation = wallet.reserve(
            idempotencyKey = "purchase:$idempotencyKey",
            sourceId = sessionId,
            points = reservedPoints,
        )
        val session = GameSession(
            id = sessionId,
            applicationId = applicationId,
            deviceId = deviceId,
            tariff = tariff,
            purchasedSeconds = durationSeconds,
            usedSeconds = 0,
            reservedPoints = reservedPoints,
            reservationId = reservation.id,
            createdAtEpochSeconds = nowEpochSeconds,
            expiresAtEpochSeconds = Math.addExact(nowEpochSeconds, activationWindowSeconds),
            status = SessionStatus.RESERVED,
        )
        sessions[session.id] = session
        sessionIdsByPurchaseKey[idempotencyKey] = session.id
        return session
    }

    @Synchronized
    fun start(sessionId: String, nowEpochSeconds: Long): GameSession {
        val session = sessions.getValue(sessionId)
        // Only a session never started can expire. With an expiry of 87400 and now=87400, it is
        // settled for zero points and returned as EXPIRED instead of being started.
        if (session.status == SessionStatus.RESERVED && nowEpochSeconds >= session.expiresAtEpochSeconds) {
            return expire(sessionId)
        }
        require(session.status == SessionStatus.RESERVED || session.status == SessionStatus.PAUSED) {
            "Сессию в статусе ${session.status} нельзя запустить"
        }
        val activeSession = session.copy(status = SessionStatus.ACTIVE)
        sessions[sessionId] = activeSession
        return activeSession
    }

    @Synchronized
    fun recordUsage(sessionId: String, elapsedSeconds: Long): GameSession {
        require(elapsedSeconds >= 0) { "Интервал использования не может быть отрицательным" }
        val session = sessions.getValue(sessionId)
        require(session.status == SessionStatus.ACTIVE) {
            "Учитывать время можно только в активной сессии"
        }
        if (elapsedSeconds == 0L) return session
        // Usage is capped at the purchased time. With 600 purchased and 550 used, another 100
        // elapsed gives 600, not 650, and that triggers finish.
        val usedSeconds = Math.addExact(session.usedSeconds, elapsedSeconds).coerceAtMost(session.purchasedSeconds)
        val updatedSession = session.copy(usedSeconds = usedSeconds)
        sessions[sessionId] = updatedSession
        // Once all purchased time is used up the session is settled right away.
        return if (usedSeconds == session.purchasedSeconds) finish(sessionId) else updatedSession
    }

    @Synchronized
    fun pause(sessionId: String): GameSession {
        val session = sessions.getValue(sessionId)
        require(session.status == SessionStatus.ACTIVE) {
            "Поставить на паузу можно только активную сессию"
        }
        val pausedSession = session.copy(status = SessionStatus.PAUSED)
        sessions[sessionId] = pausedSession
        return pausedSession
    }

    @Synchronized
    fun finish(sessionId: String): GameSession {
        val session = sessions.getValue(sessionId)
        // A repeated finish on a COMPLETED session returns it without settling again; an EXPIRED
        // session fails the check below.
        if (session.status == SessionStatus.COMPLETED) return session
        require(
            session.status == SessionStatus.ACTIVE ||
                session.status == SessionStatus.PAUSED ||
                session.status == SessionStatus.RESERVED
        ) {
            "Сессию в статусе ${session.status} нельзя завершить"
        }
        // The wallet is charged actualCost of the used seconds, which is 0 seconds for a RESERVED
        // session that never ran, and never more than the reservation, which is priced to the
        // second while actualCost rounds up to minutes. The status changes only after settle
        // returns, so a settle that throws leaves the session open.
        wallet.settle(
            idempotencyKey = "finish:${session.id}",
            reservationId = session.reservationId,
            actualPoints = session.tariff.actualCost(session.usedSeconds).coerceAtMost(session.reservedPoints),
        )
        val completedSession = session.copy(status = SessionStatus.COMPLETED)
        sessions[sessionId] = completedSession
        return completedSession
    }

    @Synchronized
    fun get(sessionId: String): GameSession = sessions.getValue(sessionId)

    @Synchronized
    fun getOrNull(sessionId: String?): GameSession? =
        sessionId?.let(sessions::get)

    @Synchronized
    fun exportState(): GameSessionEngineState = GameSessionEngineState(
        sessions = sessions.values.toList(),
        sessionIdsByPurchaseKey = sessionIdsByPurchaseKey.toMap(),
    )

    // Releases the whole reservation without charging any points.
    @Synchronized
    private fun expire(sessionId: String): GameSession {
        val session = sessions.getValue(sessionId)
        // Only start calls this, once the activation window has passed; the expire prefix keeps
        // this settle apart from the finish settle.
        wallet.settle(
            idempotencyKey = "expire:${session.id}",
            reservationId = session.reservationId,
            actualPoints = 0,
        )
        val expiredSession = session.copy(status = SessionStatus.EXPIRED)
        sessions[sessionId] = expiredSession
        return expiredSession
    }

    companion object {
        /**
         * The activation window is one day: 24 * 60 * 60 = 86400 seconds.
         */
        const val DEFAULT_ACTIVATION_WINDOW_SECONDS = 24L * 60L * 60L
        private val OPEN_SESSION_STATUSES = setOf(
            SessionStatus.RESERVED,
            SessionStatus.ACTIVE,
            SessionStatus.PAUSED,
        )

        /**
         * Rebuilds an engine from an exported state; init throws IllegalArgumentException when the
         * state does not match the wallet.
         */
        fun restore(wallet: LocalWallet, state: GameSessionEngineState): GameSessionEngine =
            GameSessionEngine(wallet, state)
    }
}
