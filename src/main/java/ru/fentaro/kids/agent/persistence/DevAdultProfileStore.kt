/*
 * Caches one adult profile id together with the server URL it was saved for, so that load returns
 * it only for that same URL.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.content.SharedPreferences

class DevAdultProfileStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(serverUrl: String): String? {
        val cachedServerUrl = preferences.getString(KEY_SERVER_URL, null)
        // A missing or different cached URL gives null, even when a profile id is stored.
        if (cachedServerUrl != serverUrl) return null
        return preferences.getString(KEY_PROFILE_ID, null)
    }

    /**
     * Both values go into one commit, so they are written as a pair.
     */
    fun save(serverUrl: String, profileId: String): Boolean =
        preferences.edit()
            .putString(KEY_SERVER_URL, serverUrl)
            .putString(KEY_PROFILE_ID, profileId)
            .commit()

    fun clear(): Boolean = preferences.edit().clear().commit()

    private companion object {
        const val PREFERENCES_NAME = "dev_adult_profile"
        const val KEY_PROFILE_ID = "profile_id"
        const val KEY_SERVER_URL = "server_url"
    }
}
