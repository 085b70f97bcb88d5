/*
 * Persists, per child, which request ids are open and which resolved ones were already seen, using
 * keys suffixed with the child id in one private preferences file. Writes use commit, so each
 * returns whether the write succeeded.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.content.SharedPreferences

class ChildRequestResolutionStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("child_request_resolutions", Context.MODE_PRIVATE)

    fun lastSeenRequestId(childId: String): String? =
        preferences.getString("last_seen_$childId", null)

    fun trackedOpenRequestIds(childId: String): Set<String> =
        preferences.getStringSet("tracked_open_$childId", emptySet()).orEmpty().toSet()

    /**
     * Merges the stored seen set with the single last-seen id, if one is stored, so ids under
     * either key count as seen.
     */
    fun seenResolvedRequestIds(childId: String): Set<String> =
        buildSet {
            addAll(preferences.getStringSet("seen_resolved_$childId", emptySet()).orEmpty())
            lastSeenRequestId(childId)?.let { add(it) }
        }

    fun replaceState(
        childId: String,
        openRequestIds: Set<String>,
        seenResolvedRequestIds: Set<String>,
    ): Boolean = preferences.edit()
        .putStringSet("tracked_open_$childId", openRequestIds.toSet())
        .putStringSet("seen_resolved_$childId", seenResolvedRequestIds.toList().takeLast(MAX_SEEN).toSet())
        .commit()

    fun clear(childId: String): Boolean = preferences.edit()
        .remove("last_seen_$childId")
        .remove("tracked_open_$childId")
        .remove("seen_resolved_$childId")
        .commit()

    private companion object {
        const val MAX_SEEN = 100
    }
}
