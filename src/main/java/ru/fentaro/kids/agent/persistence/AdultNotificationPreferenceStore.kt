/*
 * Persists one adult choice about native notifications in private SharedPreferences. An unset
 * value reads as enabled, and setEnabled writes synchronously with commit, returning whether the
 * write succeeded.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context

/** Хранит настройку взрослого: показывать ли нативные уведомления. */
class AdultNotificationPreferenceStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = preferences.getBoolean(KEY_ENABLED, true)

    fun setEnabled(enabled: Boolean): Boolean =
        preferences.edit().putBoolean(KEY_ENABLED, enabled).commit()

    private companion object {
        const val PREFERENCES_NAME = "adult_notification_preferences"
        const val KEY_ENABLED = "native_notifications_enabled"
    }
}
