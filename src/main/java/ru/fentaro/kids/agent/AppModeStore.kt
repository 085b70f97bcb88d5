/*
 * Persists the chosen AppMode by its enum name in a private preferences file, so
 * AppMode.fromStored can read it back. Save and clear write synchronously through commit and
 * return whether the write succeeded.
 */
package ru.fentaro.kids.agent

import android.content.Context
import android.content.SharedPreferences

class AppModeStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(): AppMode? {
        // A missing or unrecognised stored value yields null.
        return AppMode.fromStored(preferences.getString(KEY_MODE, null))
    }

    fun save(mode: AppMode): Boolean {
        return preferences.edit().putString(KEY_MODE, mode.name).commit()
    }

    fun clear(): Boolean {
        return preferences.edit().remove(KEY_MODE).commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "app_mode"
        const val KEY_MODE = "selected_mode"
    }
}
