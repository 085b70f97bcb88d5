/*
 * Keeps the last time each of four runtime events happened as a long in a private
 * SharedPreferences file, and reads them back as a RuntimeLifecycleSnapshot. Each record call
 * overwrites only its own key, so load returns the latest timestamp per event and null for events
 * never recorded.
 */
package ru.fentaro.kids.agent.diagnostics

import android.content.Context

class RuntimeDiagnosticsStore(context: Context) {
    /**
     * Uses the application context, so the store keeps no reference to the activity or service
     * that created it.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun recordBootCompleted(nowMillis: Long = System.currentTimeMillis()) {
        record(KEY_BOOT_COMPLETED, nowMillis)
    }

    fun recordAccessibilityConnected(nowMillis: Long = System.currentTimeMillis()) {
        record(KEY_ACCESSIBILITY_CONNECTED, nowMillis)
    }

    fun recordAccessibilityEvent(nowMillis: Long = System.currentTimeMillis()) {
        record(KEY_ACCESSIBILITY_EVENT, nowMillis)
    }

    fun recordSoftLimit(nowMillis: Long = System.currentTimeMillis()) {
        record(KEY_SOFT_LIMIT, nowMillis)
    }

    fun load(): RuntimeLifecycleSnapshot = RuntimeLifecycleSnapshot(
        lastBootCompletedAtMillis = read(KEY_BOOT_COMPLETED),
        lastAccessibilityConnectedAtMillis = read(KEY_ACCESSIBILITY_CONNECTED),
        lastAccessibilityEventAtMillis = read(KEY_ACCESSIBILITY_EVENT),
        lastSoftLimitAtMillis = read(KEY_SOFT_LIMIT),
    )

    private fun record(key: String, nowMillis: Long) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following load already sees the new value.
        preferences.edit().putLong(key, nowMillis).apply()
    }

    private fun read(key: String): Long? {
        // -1 marks an absent key, so a timestamp actually stored as -1 would also read back as
        // null.
        val value = preferences.getLong(key, MISSING_TIMESTAMP)
        return value.takeIf { it != MISSING_TIMESTAMP }
    }

    private companion object {
        const val PREFERENCES_NAME = "runtime_diagnostics"
        const val KEY_BOOT_COMPLETED = "last_boot_completed_at"
        const val KEY_ACCESSIBILITY_CONNECTED = "last_accessibility_connected_at"
        const val KEY_ACCESSIBILITY_EVENT = "last_accessibility_event_at"
        const val KEY_SOFT_LIMIT = "last_soft_limit_at"
        const val MISSING_TIMESTAMP = -1L
    }
}
