/*
 * DeviceCredentialStore: the paired device's binding, its token encrypted under the AndroidKeyStore
 * key, read back whole by new store objects; what clear and the erasure proofs keep.
 */
package ru.fentaro.kids.agent.persistence

import android.content.Context
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.fentaro.kids.agent.integration.DeviceCredentials
import stubs.host.AndroidKeyStoreProvider

/**
 * Checks that the credential store's state lives only in the "device_credentials" preferences, so
 * every assertion that builds a fresh store object proves persistence rather than an in-memory
 * copy. The tests cover what save keeps or replaces, how the pairing time reacts to a new device
 * id, how detachForErasure leaves a proof that pendingErasures reads, and how a damaged ciphertext
 * is reported. The same "d1" binding serves every test.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCredentialStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each access reads the raw preference file that the store writes,
     * letting tests inspect or corrupt what is stored.
     */
    private val preferences get() = context.getSharedPreferences("device_credentials", Context.MODE_PRIVATE)
    /**
     * Includes the optional child display fields, so a later save can show that omitted fields are
     * not kept.
     */
    private val paired = DeviceCredentials(
        serverUrl = "http://127.0.0.1:8080",
        deviceId = "d1",
        familyId = "f1",
        childId = "c1",
        deviceToken = "device-secret",
        childDisplayName = "Маша",
        childAgeGroup = "7-9",
    )

    /**
     * The store needs the keystore stub before any save can encrypt the token.
     */
    @Before
    fun installHost() = AndroidKeyStoreProvider.install()

    @Test
    fun savedBindingComesBackWholeThroughNewStoreObjects() {
        assertTrue(DeviceCredentialStore(context).save(paired))
        // A second store object loads an equal result, so the binding is read back from storage.
        assertEquals(DeviceCredentialLoadResult(paired), DeviceCredentialStore(context).load())
        assertEquals("d1", DeviceCredentialStore(context).boundDeviceId())
        // No stored value contains the plaintext token.
        assertFalse(preferences.all.values.any { it.toString().contains("device-secret") })
    }

    @Test
    fun pairingTimeChangesOnlyWithTheDeviceAndStaleDisplayFieldsGo() {
        val store = DeviceCredentialStore(context)
        store.save(paired)
        // The pairing time is recorded by this first save.
        val pairedAt = store.pairedAtEpochMillis()
        // Moves the clock five seconds ahead, so any re-stamp of the pairing time would give a
        // different value.
        SystemClock.setCurrentTimeMillis(pairedAt + 5_000)
        // Same device id, new token, and no child display name.
        store.save(paired.copy(deviceToken = "rotated", childDisplayName = null))
        // Keeping the device id keeps the original pairing time.
        assertEquals(pairedAt, store.pairedAtEpochMillis())
        // The display name comes back null, so the earlier "Маша" is not carried over.
        assertEquals(paired.copy(deviceToken = "rotated", childDisplayName = null), store.load().credentials)
        // A new device id re-stamps the pairing time from the moved clock.
        store.save(paired.copy(deviceId = "d2"))
        assertNotEquals(pairedAt, store.pairedAtEpochMillis())
    }

    @Test
    fun clearAndDetachKeepTheInstallationIdAndTheErasureProof() {
        val store = DeviceCredentialStore(context)
        val installationId = store.installationId()
        store.save(paired)
        // Detaching for a device that is not bound returns false.
        assertFalse(store.detachForErasure("other"))
        assertTrue(store.detachForErasure("d1"))
        // After detach, load gives no credentials and no error.
        assertEquals(DeviceCredentialLoadResult(null), store.load())
        // A malformed entry under an "erasure_proof_" key is written by hand; single() below
        // passes only if pendingErasures skips it.
        preferences.edit().putString("erasure_proof_broken", "{}").commit()
        val proof = store.pendingErasures().single()
        // The proof key is "erasure_proof_" plus the device id, and it keeps the server URL and
        // the plaintext token.
        assertEquals(listOf("erasure_proof_d1", paired.serverUrl, "device-secret"), listOf(proof.key, proof.serverUrl, proof.token))
        assertTrue(store.erasureSent(proof.key))
        store.save(paired)
        // clear() works on a binding saved after the detach.
        assertTrue(store.clear())
        assertNull(store.boundDeviceId())
        // A new store object reads the same installation id after both detach and clear.
        assertEquals(installationId, DeviceCredentialStore(context).installationId())
    }

    @Test
    fun alteredCiphertextIsReportedNotReturned() {
        DeviceCredentialStore(context).save(paired)
        val ciphertext = preferences.getString("device_token_ciphertext", null)!!
        // Changes only the first character, swapping it between 'A' and 'B', so exactly one
        // character of the stored ciphertext differs.
        val altered = (if (ciphertext[0] == 'A') "B" else "A") + ciphertext.drop(1)
        preferences.edit().putString("device_token_ciphertext", altered).commit()
        // Loading through a new object forces decryption of the altered value from storage.
        val result = DeviceCredentialStore(context).load()
        assertNull(result.credentials)
        // The failure comes back as a message with null credentials, not as a garbled token.
        assertEquals("Не удалось расшифровать привязку устройства", result.errorMessage)
    }
}
