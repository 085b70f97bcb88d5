/*
 * DeviceApplicationPolicyStore and its codec: rules kept per bound device, the control lease held
 * within one boot for 30 minutes, revocation's tombstone, and what decoding refuses.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import java.time.Duration
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.domain.ApplicationAccessMode
import stubs.host.AndroidKeyStoreProvider
import stubs.host.BootCount

/**
 * Runs the policy store and its codec under Robolectric on the application context, and every test
 * starts from a device bound as "d1". The store is checked only through what it returns: save and
 * revoke results, load(), revision(), pendingConfirmation() and hasControlAuthorization(). The
 * lease test then changes the boot count and the shadow clock. The codec is called directly, and
 * also reached through a preference value written by hand.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceApplicationPolicyStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The game rule carries both a non-default mode and focusBlocked = true, so a round trip in
     * the codec test shows both fields survive.
     */
    private val game = CachedApplicationAccessRule("com.example.game", "Игра", ApplicationAccessMode.PAID, focusBlocked = true)
    private val camera = CachedApplicationAccessRule("com.example.camera", "Камера", ApplicationAccessMode.ALLOWED)

    @Before
    fun pairDevice() {
        AndroidKeyStoreProvider.install()
        // The lease is granted in boot 3, and the first test later switches to boot 4 to see it
        // refused.
        BootCount.install(context, bootCount = 3)
        // Binds device "d1", so saves and revocations that name "d1" are accepted and those naming
        // "other" are refused.
        DeviceCredentialStore(context).save(DeviceCredentials("http://127.0.0.1:8080", "d1", "f1", "c1", "token"))
    }

    @Test
    fun savedRulesGiveControlForThisBootUntilTheLeaseRunsOut() {
        val store = DeviceApplicationPolicyStore(context)
        // Saving for a device other than the bound one is refused and returns false.
        assertFalse(store.save(listOf(game), 1_000L, authorizedDeviceId = "other"))
        assertTrue(store.save(listOf(game, camera, game.copy(displayName = "Дубль")), 1_000L, "key-1", "d1"))
        assertEquals(DeviceApplicationPolicySnapshot(listOf(game, camera), 1_000L), store.load().snapshot)
        assertTrue(store.hasControlAuthorization())
        // This save carries an older sync time and no confirmation key.
        store.save(listOf(game), 500L, null, "d1")
        // After saves stamped 1_000 and then 500, the revision is 1_001, so an older timestamp
        // does not lower it.
        assertEquals(1_001L, store.revision())
        // A save without a key leaves no pending confirmation, even though the previous save set
        // "key-1".
        assertNull(store.pendingConfirmation())

        BootCount.install(context, bootCount = 4)
        // A store created in the new boot does not see the lease.
        assertFalse(DeviceApplicationPolicyStore(context).hasControlAuthorization())
        // The store created before the boot count changed still holds the lease 29 minutes after
        // the save.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(29))
        assertTrue(store.hasControlAuthorization())
        // At exactly 30 minutes after the save, the lease has expired.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        assertFalse(store.hasControlAuthorization())
    }

    @Test
    fun revocationClearsRulesAndRefusesLaterSavesForThatDevice() {
        val store = DeviceApplicationPolicyStore(context)
        store.save(listOf(game), 2_000L, "key-1", "d1")
        // A revocation for a device that is not bound returns false and leaves the rules in place.
        assertFalse(store.revokeControlAuthorization("other"))
        assertTrue(store.revokeControlAuthorization("d1"))
        assertNull(store.load().snapshot)
        // Revocation raises the revision by one, from 2_000 to 2_001.
        assertEquals(2_001L, store.revision())
        // After revocation, a later save for the same device is still refused, even with a newer
        // sync time.
        assertFalse(store.save(listOf(game), 3_000L, authorizedDeviceId = "d1"))
        assertFalse(store.hasControlAuthorization())
    }

    @Test
    fun confirmationIsClearedOnlyByItsOwnKey() {
        val store = DeviceApplicationPolicyStore(context)
        // The save omits authorizedDeviceId, and that default is accepted here.
        store.save(listOf(game), 1_000L, "key-2")
        // A clear with a different key is a no-op, so the pending "key-2" survives.
        store.clearConfirmation("key-1")
        assertEquals("key-2", store.pendingConfirmation())
        store.clearConfirmation("key-2")
        assertNull(store.pendingConfirmation())
    }

    @Test
    fun codecRoundTripsAndRefusesIncompleteRules() {
        val snapshot = DeviceApplicationPolicySnapshot(listOf(game, camera), 7L)
        // A snapshot with two rules and sync time 7 encodes and decodes back to an equal value.
        assertEquals(snapshot, DeviceApplicationPolicyCodec.decode(DeviceApplicationPolicyCodec.encode(snapshot)))
        val rule = """{"applicationId":"a","displayName":"A","mode":"BLOCKED"}"""
        // When focusBlocked is absent from a rule, it decodes as false.
        assertEquals(false, DeviceApplicationPolicyCodec.decode("""{"synchronizedAtEpochMillis":1,"rules":[$rule]}""").rules[0].focusBlocked)
        // A mode name that ApplicationAccessMode lacks fails with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { DeviceApplicationPolicyCodec.decode("""{"synchronizedAtEpochMillis":1,"rules":[${rule.replace("BLOCKED", "LIMITLESS")}]}""") }
        // A display name made only of a space is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { DeviceApplicationPolicyCodec.decode("""{"synchronizedAtEpochMillis":1,"rules":[${rule.replace("\"A\"", "\" \"")}]}""") }
        // A missing synchronizedAtEpochMillis surfaces as JSONException, not
        // IllegalArgumentException.
        assertThrows(JSONException::class.java) { DeviceApplicationPolicyCodec.decode("""{"rules":[]}""") }
        // Writes invalid JSON straight under the store's preference file and key; commit() makes
        // the write synchronous before the next line.
        context.getSharedPreferences("device_application_policies", Context.MODE_PRIVATE).edit().putString("snapshot_json", "[").commit()
        // Load reports the damage as an error message instead of throwing.
        assertEquals("Локальные правила приложений повреждены", DeviceApplicationPolicyStore(context).load().errorMessage)
    }
}
