/*
 * Detects star gains in a child's wallet and announces each one once. refresh reads the wallet
 * through the API and passes its entries to observe. observe compares them with a per-child
 * snapshot of entry ids kept in SharedPreferences, posts a notification and queues celebrations
 * for each new gain, then overwrites the snapshot. A process-wide lock serializes observe and
 * clear, so reading, comparing and writing the snapshot never interleave.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

class ChildStarNotificationCoordinator(
    context: Context,
    private val api: DeviceApiClient = DeviceApiClient()
) {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val publisher = ChildStarNotificationPublisher(appContext)
    private val celebrationStore = ChildCelebrationStore(appContext)

    fun refresh(credentials: DeviceCredentials) {
        val wallet = api.readWallet(credentials)
        observe(credentials.childId, wallet.entries)
    }

    /**
     * Example: snapshot [a,b] and current [c,b,a], where c is a +5 MANUAL_REWARD, returns [c] and
     * saves [c,b,a]. The snapshot always stores every current id, not only the gains.
     */
    fun observe(childId: String, entries: List<DeviceWalletEntry>): List<DeviceWalletEntry> = synchronized(lock) {
        val initializedKey = "initialized_$childId"
        val snapshotKey = "snapshot_$childId"
        val wasInitialized = preferences.getBoolean(initializedKey, false)
        // The first observation only records a snapshot, so existing entries are not announced.
        val gains = if (wasInitialized) {
            detectChildStarGains(decodeIds(preferences.getString(snapshotKey, null)), entries)
        } else {
            emptyList()
        }
        gains.forEach(publisher::show)
        celebrationStore.enqueue(childId, childCelebrationsForStars(gains))
        // The snapshot is written after publishing, so if show or enqueue throws, nothing is saved
        // and the same gains are detected again on the next call.
        preferences.edit()
            .putBoolean(initializedKey, true)
            .putString(snapshotKey, encodeIds(entries))
            .apply()
        gains
    }

    /**
     * commit writes synchronously and reports success. Afterwards the next observe only records a
     * new baseline and announces nothing.
     */
    fun clear(childId: String): Boolean = synchronized(lock) {
        preferences.edit()
            .remove("initialized_$childId")
            .remove("snapshot_$childId")
            .commit()
    }

    private fun encodeIds(entries: List<DeviceWalletEntry>): String =
        JSONArray().apply { entries.forEach { put(it.id) } }.toString()

    /**
     * Null, blank or unparsable JSON gives an empty set. Once the child is initialized, every
     * qualifying current entry then counts as new.
     */
    private fun decodeIds(value: String?): Set<String> {
        if (value.isNullOrBlank()) return emptySet()
        return runCatching {
            val array = JSONArray(value)
            buildSet {
                for (index in 0 until array.length()) add(array.getString(index))
            }
        }.getOrDefault(emptySet())
    }

    private companion object {
        private const val PREFERENCES_NAME = "child_star_notifications"
        /**
         * The lock lives in the companion, so it is shared by all coordinator instances in the
         * process.
         */
        private val lock = Any()
    }
}
