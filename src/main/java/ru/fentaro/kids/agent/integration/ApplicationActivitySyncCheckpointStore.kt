/*
 * Stores the date of the last activity backfill in private shared preferences, so a sync can tell
 * whether today was already covered.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate

internal class ApplicationActivitySyncCheckpointStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A missing or unparseable stored value reads as null.
     */
    fun lastBackfillDate(): LocalDate? =
        preferences.getString(KEY_LAST_BACKFILL_DATE, null)?.let { value ->
            runCatching { LocalDate.parse(value) }.getOrNull()
        }

    /**
     * commit writes synchronously, so the returned Boolean reports whether the write succeeded.
     */
    fun recordBackfill(date: LocalDate): Boolean =
        preferences
            .edit()
            .putString(KEY_LAST_BACKFILL_DATE, date.toString())
            .commit()

    private companion object {
        const val PREFERENCES_NAME = "application_activity_sync"
        const val KEY_LAST_BACKFILL_DATE = "last_backfill_date"
    }
}
