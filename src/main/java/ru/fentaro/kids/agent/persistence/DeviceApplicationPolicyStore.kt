/*
 * Persists the application policy snapshot in private shared preferences, together with a growing
 * revision, a pending confirmation key and a per-device control lease. save writes all of these in
 * one commit. When a device id is given, save only proceeds if that device is currently bound and
 * not revoked. hasControlAuthorization later checks that lease against the bound device, the
 * revocation tombstone, the boot count and elapsed time. Writers share one companion lock, so
 * saves, revocations and confirmation changes from any instance never interleave.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

class DeviceApplicationPolicyStore(context: Context) {
    private val appContext = context.applicationContext
    private val credentials by lazy { DeviceCredentialStore(appContext) }
    // Boot count is also lazy; elapsedRealtime alone cannot tell one boot from another.
    private val bootCount by lazy {
        // Read once per instance. It is -1 when the setting is absent, and a lease recorded with
        // -1 never passes the validity check.
        Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1)
    }
    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    @Synchronized
    internal fun load(): DeviceApplicationPolicyLoadResult {
        // With no stored snapshot, the result has neither a snapshot nor an error. A snapshot that
        // fails to decode yields only the fixed error message.
        val encoded = preferences.getString(KEY_SNAPSHOT, null)
            ?: return DeviceApplicationPolicyLoadResult(null, null)
        return runCatching { DeviceApplicationPolicyCodec.decode(encoded) }
            .fold(
                onSuccess = { DeviceApplicationPolicyLoadResult(it, null) },
                onFailure = {
                    DeviceApplicationPolicyLoadResult(
                        snapshot = null,
                        errorMessage = "Локальные правила приложений повреждены",
                    )
                },
            )
    }

    /**
     * Read without the lock; returns 0 until the first save or revocation.
     */
    fun revision(): Long = preferences.getLong(KEY_REVISION, 0)

    /**
     * Stores the rules (one per application id) together with [confirmationKey]
     * and a fresh control lease for [authorizedDeviceId]. The revision always
     * grows. If the commit fails, the pending confirmation is removed.
     */
    fun save(
        rules: List<CachedApplicationAccessRule>,
        synchronizedAtEpochMillis: Long = System.currentTimeMillis(),
        confirmationKey: String? = null,
        authorizedDeviceId: String? = null,
    ): Boolean = synchronized(writeLock) {
        // A save for a device must come from the currently bound, non-revoked device.
        if (
            authorizedDeviceId != null &&
            (credentials.boundDeviceId() != authorizedDeviceId ||
                preferences.getString(KEY_REVOKED_DEVICE, null) == authorizedDeviceId)
        ) {
            return@synchronized false
        }
        // For duplicate application ids, only the first rule is kept.
        val snapshot = DeviceApplicationPolicySnapshot(
            rules = rules.distinctBy(CachedApplicationAccessRule::applicationId),
            synchronizedAtEpochMillis = synchronizedAtEpochMillis,
        )
        // The revision becomes the larger of the sync time and the old revision plus one. For
        // example, old 5 with sync 1000 gives 1000, and old 1000 with sync 1000 gives 1001. A null
        // confirmation key or device id removes that key, so a save without a device leaves no
        // lease.
        val committed = preferences.edit()
            .putString(KEY_SNAPSHOT, DeviceApplicationPolicyCodec.encode(snapshot))
            .putLong(
                KEY_REVISION,
                maxOf(synchronizedAtEpochMillis, preferences.getLong(KEY_REVISION, 0) + 1),
            )
            .putString(KEY_CONFIRMATION, confirmationKey)
            .putString(KEY_LEASE_DEVICE, authorizedDeviceId)
            .putInt(KEY_LEASE_BOOT, bootCount)
            .putLong(KEY_LEASE_CHECKED, SystemClock.elapsedRealtime())
            .commit()
        // Ensures a failed save leaves no pending confirmation behind; the result of this second
        // commit is ignored.
        if (!committed) preferences.edit().remove(KEY_CONFIRMATION).commit()
        committed
    }

    /**
     * Control is authorized while the bound device is not revoked, owns the
     * stored lease, and the lease is still valid within the same boot.
     */
    fun hasControlAuthorization(): Boolean = synchronized(writeLock) {
        // Without a bound device there is nothing to authorize. Missing lease values default to -1
        // and fail the validity check.
        val device = credentials.boundDeviceId() ?: return@synchronized false
        preferences.getString(KEY_REVOKED_DEVICE, null) != device &&
            preferences.getString(KEY_LEASE_DEVICE, null) == device &&
            policyControlLeaseValid(
                checkedAt = preferences.getLong(KEY_LEASE_CHECKED, -1),
                checkedBoot = preferences.getInt(KEY_LEASE_BOOT, -1),
                now = SystemClock.elapsedRealtime(),
                currentBoot = bootCount,
            )
    }

    /**
     * Clears all stored policy for the bound device and leaves a tombstone so
     * later saves authorized for that device are rejected.
     */
    fun revokeControlAuthorization(deviceId: String): Boolean = synchronized(writeLock) {
        // The editor's clear is applied before the puts at commit regardless of call order, so the
        // tombstone and the new revision survive. revision() is read before the commit. Returns
        // false without writing when deviceId is not the bound device.
        credentials.boundDeviceId() == deviceId && preferences.edit()
            .clear()
            .putString(KEY_REVOKED_DEVICE, deviceId)
            .putLong(KEY_REVISION, revision() + 1)
            .commit()
    }

    fun pendingConfirmation(): String? = synchronized(writeLock) { preferences.getString(KEY_CONFIRMATION, null) }

    fun clearConfirmation(key: String) {
        synchronized(writeLock) {
            // Only the matching key is removed, so a newer confirmation stored by a later save
            // stays. The nested lock is reentrant.
            if (pendingConfirmation() == key) preferences.edit().remove(KEY_CONFIRMATION).commit()
        }
    }

    fun clear(): Boolean {
        // Also wipes the revocation tombstone and the lease, and the revision falls back to 0.
        return synchronized(writeLock) { preferences.edit().clear().commit() }
    }

    private companion object {
        // Shared by all instances so every writer serializes on the same lock.
        val writeLock = Any()
        const val PREFERENCES_NAME = "device_application_policies"
        const val KEY_SNAPSHOT = "snapshot_json"
        const val KEY_REVISION = "revision"
        const val KEY_CONFIRMATION = "pending_confirmation"
        const val KEY_LEASE_DEVICE = "control_lease_device"
        const val KEY_REVOKED_DEVICE = "control_revoked_device"
        const val KEY_LEASE_BOOT = "control_lease_boot"
        const val KEY_LEASE_CHECKED = "control_lease_checked_elapsed"
    }
}
