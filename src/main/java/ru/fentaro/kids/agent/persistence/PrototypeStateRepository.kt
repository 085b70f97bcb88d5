/*
 * Keeps one snapshot of wallet, session engine and usage-cursor state as a single JSON string in
 * private SharedPreferences. save encodes the snapshot and commits it synchronously. load decodes
 * it back and checks its consistency, and it reports any failure as an error message instead of
 * throwing. decode restores the wallet and engine only to check that the current session exists,
 * then returns the plain persisted record. Each encode helper has a matching decode helper, and
 * both must use the same field names and types.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import ru.fentaro.kids.domain.GameSession
import ru.fentaro.kids.domain.GameSessionEngine
import ru.fentaro.kids.domain.GameSessionEngineState
import ru.fentaro.kids.domain.LocalWallet
import ru.fentaro.kids.domain.Reservation
import ru.fentaro.kids.domain.SessionStatus
import ru.fentaro.kids.domain.Settlement
import ru.fentaro.kids.domain.Tariff
import ru.fentaro.kids.domain.WalletOperation
import ru.fentaro.kids.domain.WalletState
import ru.fentaro.kids.domain.WalletTransaction

/** Сохраняет состояние кошелька, сессий и курсора использования в виде JSON, без сырых событий использования. */
class PrototypeStateRepository(context: Context) {
    /**
     * All state lives under the single KEY_STATE entry, so every save replaces the whole previous
     * snapshot rather than merging into it.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key gives a result with a null state and no error. A stored but unreadable
     * snapshot gives a null state together with an error message, so a first run can be told apart
     * from damaged data.
     */
    internal fun load(): PrototypeStateLoadResult {
        val raw = preferences.getString(KEY_STATE, null) ?: return PrototypeStateLoadResult(null)
        // runCatching turns every decode failure into an error message: bad JSON, a missing key,
        // an unknown enum name or a failed require. If the exception has no message, its simple
        // class name is used.
        return runCatching { decode(JSONObject(raw)) }
            .fold(
                onSuccess = { PrototypeStateLoadResult(state = it) },
                onFailure = { error ->
                    PrototypeStateLoadResult(state = null, errorMessage = error.message ?: error.javaClass.simpleName)
                },
            )
    }

    /** Синхронно фиксирует состояние через commit(); при любой ошибке возвращает false. */
    fun save(state: PrototypePersistentState): Boolean {
        // commit() writes before returning and reports whether the write succeeded. Exceptions
        // thrown while encoding or writing are also turned into false rather than propagated.
        return runCatching {
            preferences.edit().putString(KEY_STATE, encode(state).toString()).commit()
        }.getOrDefault(false)
    }

    /**
     * Nullable fields are still written as explicit JSON nulls, so decode finds every key present.
     */
    private fun encode(state: PrototypePersistentState): JSONObject = JSONObject().apply {
        put("schemaVersion", SCHEMA_VERSION)
        put("wallet", encodeWallet(state.walletState))
        put("sessionEngine", encodeSessionEngine(state.sessionEngineState))
        putNullable("currentSessionId", state.currentSessionId)
        putNullable("selectedPackageName", state.selectedPackageName)
        putNullable("usageCursorMillis", state.usageCursorMillis)
        put("targetForegroundAtCursor", state.targetForegroundAtCursor)
        put("usageRemainderMillis", state.usageRemainderMillis)
        put("savedAtEpochMillis", state.savedAtEpochMillis)
    }

    private fun decode(root: JSONObject): PrototypePersistentState {
        // Only the current schema version is accepted, and there is no migration. A snapshot with
        // any other version fails load with this message.
        require(root.getInt("schemaVersion") == SCHEMA_VERSION) {
            "Неподдерживаемая версия локального состояния"
        }
        // usageRemainderMillis must lie in 0 through 999. For example, 999 is accepted and 1000 is
        // rejected, because a whole second belongs in the cursor rather than in the remainder.
        val persisted = PrototypePersistentState(
            walletState = decodeWallet(root.getJSONObject("wallet")),
            sessionEngineState = decodeSessionEngine(root.getJSONObject("sessionEngine")),
            currentSessionId = root.nullableString("currentSessionId"),
            selectedPackageName = root.nullableString("selectedPackageName"),
            usageCursorMillis = root.nullableLong("usageCursorMillis"),
            targetForegroundAtCursor = root.getBoolean("targetForegroundAtCursor"),
            usageRemainderMillis = root.getLong("usageRemainderMillis").also { remainder ->
                require(remainder in 0L until 1000L) {
                    "Остаток миллисекунд должен быть меньше секунды"
                }
            },
            savedAtEpochMillis = root.getLong("savedAtEpochMillis"),
        )
        // The restored wallet and engine are used only for the checks below. Any exception thrown
        // while restoring them also surfaces as a load error.
        val wallet = LocalWallet.restore(persisted.walletState)
        val engine = GameSessionEngine.restore(wallet, persisted.sessionEngineState)
        // A non-null currentSessionId must name a session that the restored engine knows,
        // otherwise decoding fails.
        val currentSession = persisted.currentSessionId?.let { id -> engine.getOrNull(id) }
        require(persisted.currentSessionId == null || currentSession != null) {
            "Текущая сессия отсутствует в сохранённом состоянии"
        }
        // A null package is accepted. An empty or whitespace-only name such as " " is rejected,
        // because isBlank() then returns true.
        require(persisted.selectedPackageName?.isBlank() != true) {
            "Выбранный пакет не может быть пустым"
        }
        // A null cursor is read as 0 and passes this check. Whether a null cursor is allowed
        // depends on the session status below.
        require((persisted.usageCursorMillis ?: 0L) >= 0L) {
            "Курсор UsageEvents не может быть отрицательным"
        }
        require(persisted.savedAtEpochMillis >= 0L) {
            "Время snapshot не может быть отрицательным"
        }
        // Активная сессия обязана иметь курсор; незакрытый foreground допустим только при активной сессии.
        if (currentSession?.status == SessionStatus.ACTIVE) {
            require(persisted.usageCursorMillis != null) { "Активная сессия должна иметь курсор UsageEvents" }
        } else {
            require(!persisted.targetForegroundAtCursor) {
                "Незакрытый foreground допустим только для активной сессии"
            }
        }
        return persisted
    }

    private fun encodeWallet(state: WalletState): JSONObject = JSONObject().apply {
        put("balancePoints", state.balancePoints)
        put("reservations", state.reservations.toJsonArray(::encodeReservation))
        put("settledReservations", state.settledReservations.toJsonArray(::encodeReservation))
        // The map is stored as an array of objects that each carry their key. decodeWallet
        // rebuilds the map with toMap, so if a key is repeated, the last entry wins.
        put(
            "settlements",
            state.settlementsByIdempotencyKey.entries.toList().toJsonArray { (key, settlement) ->
                JSONObject().apply {
                    put("idempotencyKey", key)
                    put("reservationId", settlement.reservationId)
                    put("capturedPoints", settlement.capturedPoints)
                    put("refundedPoints", settlement.refundedPoints)
                }
            },
        )
        put("transactions", state.transactions.toJsonArray { transaction ->
            JSONObject().apply {
                put("id", transaction.id)
                // Enums are stored by constant name. Renaming a WalletOperation constant would
                // make valueOf throw for older snapshots, and load would then report an error.
                put("operation", transaction.operation.name)
                put("points", transaction.points)
                put("sourceId", transaction.sourceId)
            }
        })
    }

    /**
     * Every field is read with a strict getter, so a missing or mistyped field fails the whole
     * load instead of falling back to a default. The one exception is settledReservations, absent
     * from states saved before it was kept, which reads as none.
     */
    private fun decodeWallet(json: JSONObject): WalletState = WalletState(
        balancePoints = json.getInt("balancePoints"),
        reservations = json.getJSONArray("reservations").mapObjects(::decodeReservation),
        settlementsByIdempotencyKey = json.getJSONArray("settlements").mapObjects { settlement ->
            settlement.getString("idempotencyKey") to Settlement(
                reservationId = settlement.getString("reservationId"),
                capturedPoints = settlement.getInt("capturedPoints"),
                refundedPoints = settlement.getInt("refundedPoints"),
            )
        }.toMap(),
        transactions = json.getJSONArray("transactions").mapObjects { transaction ->
            WalletTransaction(
                id = transaction.getString("id"),
                operation = WalletOperation.valueOf(transaction.getString("operation")),
                points = transaction.getInt("points"),
                sourceId = transaction.getString("sourceId"),
            )
        },
        settledReservations = json.optJSONArray("settledReservations")?.mapObjects(::decodeReservation).orEmpty(),
    )

    /** An open or a settled hold, in the same fields both ways. */
    private fun encodeReservation(reservation: Reservation): JSONObject = JSONObject().apply {
        put("id", reservation.id)
        put("idempotencyKey", reservation.idempotencyKey)
        put("sourceId", reservation.sourceId)
        put("points", reservation.points)
    }

    private fun decodeReservation(reservation: JSONObject): Reservation = Reservation(
        id = reservation.getString("id"),
        idempotencyKey = reservation.getString("idempotencyKey"),
        sourceId = reservation.getString("sourceId"),
        points = reservation.getInt("points"),
    )

    private fun encodeSessionEngine(state: GameSessionEngineState): JSONObject = JSONObject().apply {
        put("sessions", state.sessions.toJsonArray { session ->
            JSONObject().apply {
                put("id", session.id)
                put("applicationId", session.applicationId)
                put("deviceId", session.deviceId)
                // The tariff is flattened into two top-level fields. decodeSessionEngine reads
                // pointsPerUnit as Int and unitSeconds as Long to match.
                put("tariffPointsPerUnit", session.tariff.pointsPerUnit)
                put("tariffUnitSeconds", session.tariff.unitSeconds)
                put("purchasedSeconds", session.purchasedSeconds)
                put("usedSeconds", session.usedSeconds)
                put("reservedPoints", session.reservedPoints)
                put("reservationId", session.reservationId)
                put("createdAtEpochSeconds", session.createdAtEpochSeconds)
                put("expiresAtEpochSeconds", session.expiresAtEpochSeconds)
                // The status is stored by name. If this name is not a SessionStatus constant,
                // decoding fails.
                put("status", session.status.name)
            }
        })
        // The purchase-key map is flattened in the same way as the settlements, as an array of key
        // and sessionId pairs.
        put(
            "purchaseKeys",
            state.sessionIdsByPurchaseKey.entries.toList().toJsonArray { (key, sessionId) ->
                JSONObject().apply {
                    put("key", key)
                    put("sessionId", sessionId)
                }
            },
        )
    }

    private fun decodeSessionEngine(json: JSONObject): GameSessionEngineState = GameSessionEngineState(
        sessions = json.getJSONArray("sessions").mapObjects { session ->
            GameSession(
                id = session.getString("id"),
                applicationId = session.getString("applicationId"),
                deviceId = session.getString("deviceId"),
                tariff = Tariff(
                    pointsPerUnit = session.getInt("tariffPointsPerUnit"),
                    unitSeconds = session.getLong("tariffUnitSeconds"),
                ),
                purchasedSeconds = session.getLong("purchasedSeconds"),
                usedSeconds = session.getLong("usedSeconds"),
                reservedPoints = session.getInt("reservedPoints"),
                reservationId = session.getString("reservationId"),
                createdAtEpochSeconds = session.getLong("createdAtEpochSeconds"),
                expiresAtEpochSeconds = session.getLong("expiresAtEpochSeconds"),
                status = SessionStatus.valueOf(session.getString("status")),
            )
        },
        sessionIdsByPurchaseKey = json.getJSONArray("purchaseKeys").mapObjects { purchase ->
            purchase.getString("key") to purchase.getString("sessionId")
        }.toMap(),
    )

    /**
     * getJSONObject throws if an element is not an object, so a single malformed entry rejects the
     * whole array.
     */
    private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
        List(length()) { index -> transform(getJSONObject(index)) }

    /**
     * Items are appended in list order, so reservations, transactions and sessions are read back
     * in the order they had when saved.
     */
    private fun <T> List<T>.toJsonArray(transform: (T) -> JSONObject): JSONArray {
        val array = JSONArray()
        forEach { item -> array.put(transform(item)) }
        return array
    }

    private fun JSONObject.putNullable(key: String, value: Any?) {
        // JSONObject.NULL is used because putting a Kotlin null would remove the key instead of
        // storing a null value.
        put(key, value ?: JSONObject.NULL)
    }

    /**
     * isNull is also true for an absent key, so a missing nullable field reads as null rather than
     * failing.
     */
    private fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else getString(key)

    private fun JSONObject.nullableLong(key: String): Long? = if (isNull(key)) null else getLong(key)

    private companion object {
        const val PREFERENCES_NAME = "prototype_state"
        const val KEY_STATE = "state_json"
        // Changing this value makes every snapshot already stored fail the version check in
        // decode.
        const val SCHEMA_VERSION = 1
    }
}
