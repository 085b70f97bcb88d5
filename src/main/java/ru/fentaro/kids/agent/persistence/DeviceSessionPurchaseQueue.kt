/*
 * Holds an offline queue of session purchases as one encoded string in a private preferences file,
 * decoded and re-encoded as a whole on every change. Each public method is synchronized on the
 * instance, so the read-modify-write in enqueue, complete and recordFailure does not interleave
 * between threads sharing this object. The mutators go through requireHealthyLoad, which throws on
 * a corrupt queue rather than replacing it with a new list. clear is the only method that discards
 * such data.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import java.util.UUID
import ru.fentaro.kids.agent.integration.QueuedSessionPurchase

/** Keeps session purchases queued on the device until their sending is confirmed. */
class DeviceSessionPurchaseQueue(context: Context) {
    private val preferences =
        context.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )

    @Synchronized
    internal fun load(): SessionPurchaseQueueLoadResult {
        val encoded = preferences.getString(KEY_PURCHASES, null)
        // An absent key means an empty queue, not corruption.
        if (encoded == null) return SessionPurchaseQueueLoadResult(emptyList())
        // Any decoding exception becomes an empty list with an error message, so callers of load
        // never see the exception.
        return runCatching { DeviceSessionPurchaseQueueCodec.decode(encoded) }.fold(
            onSuccess = { SessionPurchaseQueueLoadResult(it) },
            onFailure = {
                SessionPurchaseQueueLoadResult(
                    purchases = emptyList(),
                    errorMessage = "Локальная очередь покупок повреждена",
                )
            },
        )
    }

    @Synchronized
    fun enqueue(
        applicationId: String,
        durationSeconds: Int,
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): List<QueuedSessionPurchase> {
        require(applicationId.isNotBlank()) { "Идентификатор приложения не задан" }
        require(durationSeconds > 0) { "Длительность покупки должна быть положительной" }
        val current = requireHealthyLoad()
        // Only one purchase per application may wait at a time; a second enqueue for the same id
        // throws until the first is completed.
        check(current.none { it.applicationId == applicationId }) {
            "Покупка этого приложения уже ожидает отправки"
        }
        // The random operationId is what complete and recordFailure match on.
        val next =
            current + QueuedSessionPurchase(
                applicationId = applicationId,
                durationSeconds = durationSeconds,
                operationId = UUID.randomUUID().toString(),
                createdAtEpochMillis = nowEpochMillis,
            )
        check(save(next)) { "Не удалось сохранить покупку в offline-очередь" }
        return next
    }

    @Synchronized
    fun complete(operationId: String): List<QueuedSessionPurchase> {
        // An unknown operationId leaves the list unchanged, though it is still written back.
        val next = requireHealthyLoad().filterNot { it.operationId == operationId }
        check(save(next)) { "Не удалось подтвердить отправку покупки" }
        return next
    }

    @Synchronized
    fun recordFailure(
        operationId: String,
        message: String,
    ): List<QueuedSessionPurchase> {
        val updated =
            requireHealthyLoad().map { purchase ->
                if (purchase.operationId != operationId) {
                    purchase
                } else {
                    // Messages are cut to 500 characters, so an 800-character error keeps its
                    // first 500; other purchases pass through untouched.
                    purchase.copy(
                        attemptCount = purchase.attemptCount + 1,
                        lastError = message.take(MAX_ERROR_LENGTH),
                    )
                }
            }
        check(save(updated)) { "Не удалось обновить очередь покупок" }
        return updated
    }

    @Synchronized
    fun clear(): Boolean = preferences.edit().remove(KEY_PURCHASES).commit()

    private fun requireHealthyLoad(): List<QueuedSessionPurchase> {
        val result = load()
        // Throws IllegalStateException carrying the load error, so no mutator overwrites data it
        // could not read.
        result.errorMessage?.let { error(it) }
        return result.purchases
    }

    private fun save(purchases: List<QueuedSessionPurchase>): Boolean =
        preferences.edit()
            .putString(KEY_PURCHASES, DeviceSessionPurchaseQueueCodec.encode(purchases))
            .commit()

    private companion object {
        const val PREFERENCES_NAME = "device_session_purchase_queue"
        const val KEY_PURCHASES = "purchases_json"
        const val MAX_ERROR_LENGTH = 500
    }
}
