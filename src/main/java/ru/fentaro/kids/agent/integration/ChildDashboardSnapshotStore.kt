/*
 * Keeps the encoded snapshot as one string in a private SharedPreferences file, so only the most
 * recently saved snapshot exists. load decodes it and returns it only when it belongs to the
 * requested device and child. save and clear write synchronously with commit, and all three
 * methods synchronize on the instance.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException

internal class ChildDashboardSnapshotStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun load(deviceId: String, childId: String): ChildDashboardSnapshot? {
        val encoded = preferences.getString(KEY_SNAPSHOT, null) ?: return null
        // Any decode failure turns into null, so corrupt or outdated stored text reads as no
        // snapshot instead of crashing.
        val decoded = runCatching { ChildDashboardSnapshotCodec.decode(encoded) }.getOrNull()
            ?: return null

        // A snapshot saved for another device or child is ignored but not deleted; it stays until
        // the next save or clear.
        return if (decoded.deviceId == deviceId && decoded.childId == childId) {
            decoded
        } else {
            null
        }
    }

    /**
     * Replaces any earlier snapshot. commit returns false if the write fails, and a JSONException
     * from encode propagates before anything is written.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun save(snapshot: ChildDashboardSnapshot): Boolean =
        preferences.edit()
            .putString(KEY_SNAPSHOT, ChildDashboardSnapshotCodec.encode(snapshot))
            .commit()

    /**
     * Removes every key in this preferences file, not only the snapshot key.
     */
    @Synchronized
    fun clear(): Boolean =
        preferences.edit().clear().commit()

    private companion object {
        const val PREFERENCES_NAME = "child_dashboard_snapshot"
        const val KEY_SNAPSHOT = "snapshot_json"
    }
}
