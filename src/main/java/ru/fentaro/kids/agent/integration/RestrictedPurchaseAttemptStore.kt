/*
 * Keeps one pending purchase attempt in private shared preferences, so a retry for the same
 * application and duration reuses the same operation identifiers. getOrCreate returns the stored
 * attempt or replaces it, and clear drops it once it is finished. Both methods lock the instance,
 * so their read-then-write steps never interleave.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.content.SharedPreferences

/** Сохраняет идентификаторы попытки покупки, пока попытка не будет очищена. */
class RestrictedPurchaseAttemptStore(context: Context) {
    private val preferences =
        context.getSharedPreferences("restricted_purchase_attempt", Context.MODE_PRIVATE)

    @Synchronized
    fun getOrCreate(
        applicationId: String,
        durationSeconds: Int,
    ): PurchaseAttempt {
        require(applicationId.isNotBlank() && durationSeconds > 0)
        val savedApplicationId = preferences.getString(KEY_APPLICATION_ID, null)
        val savedDuration = preferences.getInt(KEY_DURATION_SECONDS, -1)
        val savedPurchase = preferences.getString(KEY_PURCHASE_OPERATION_ID, null)
        val savedStart = preferences.getString(KEY_START_OPERATION_ID, null)
        // Reuse needs every saved field to match. A different application or duration, or any
        // missing id, falls through and overwrites the record.
        if (
            savedApplicationId == applicationId &&
            savedDuration == durationSeconds &&
            savedPurchase != null &&
            savedStart != null
        ) {
            return PurchaseAttempt(
                durationSeconds = durationSeconds,
                purchaseOperationId = savedPurchase,
                startOperationId = savedStart,
            )
        }

        // New identifiers come from the constructor's default values.
        val attempt = PurchaseAttempt(durationSeconds = durationSeconds)
        // commit writes synchronously and returns false on failure, so a new attempt is returned
        // only after it has been stored.
        check(preferences.edit()
            .putString(KEY_APPLICATION_ID, applicationId)
            .putInt(KEY_DURATION_SECONDS, durationSeconds)
            .putString(KEY_PURCHASE_OPERATION_ID, attempt.purchaseOperationId)
            .putString(KEY_START_OPERATION_ID, attempt.startOperationId)
            .commit()) { "Не удалось сохранить безопасный повтор покупки" }
        return attempt
    }

    @Synchronized
    fun clear(purchaseOperationId: String) {
        // An id that no longer matches the stored one is ignored, so clearing an old attempt
        // cannot wipe a newer one.
        if (preferences.getString(KEY_PURCHASE_OPERATION_ID, null) != purchaseOperationId) return
        check(preferences.edit().clear().commit()) { "Не удалось очистить завершённую попытку покупки" }
    }

    private companion object {
        const val KEY_APPLICATION_ID = "application_id"
        const val KEY_DURATION_SECONDS = "duration_seconds"
        const val KEY_PURCHASE_OPERATION_ID = "purchase_operation_id"
        const val KEY_START_OPERATION_ID = "start_operation_id"
    }
}
