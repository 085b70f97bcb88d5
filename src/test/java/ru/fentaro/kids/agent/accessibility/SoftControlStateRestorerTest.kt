/*
 * Usage access and accessibility as the host's settings grant and revoke them, and
 * SoftControlStateRestorer rebuilding the soft-control budget only when both are granted.
 */
package ru.fentaro.kids.agent.accessibility

import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fentaro.kids.agent.integration.DeviceCredentials
import ru.fentaro.kids.agent.integration.DeviceGameSession
import ru.fentaro.kids.agent.persistence.ActiveDeviceSessionStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore
import ru.fentaro.kids.agent.persistence.PrototypeStateRepository
import ru.fentaro.kids.agent.persistence.activePrototypeState
import ru.fentaro.kids.agent.platform.usage.UsageAccessManager
import stubs.host.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class SoftControlStateRestorerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Sets the usage-stats app-op mode for this uid and package in the shadow AppOpsManager.
     */
    private fun grantUsage(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, mode)

    private fun enableAccessibility(services: String) =
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services)

    @Before
    fun grantBoth() {
        AndroidKeyStoreProvider.install()
        grantUsage(AppOpsManager.MODE_ALLOWED)
        // The setting is a colon-separated list of components, and the agent's entry comes second,
        // so the check has to find it among other services.
        enableAccessibility("com.other/.Reader:${context.packageName}/ru.fentaro.kids.agent.accessibility.SoftControlService")
    }

    @Test
    fun grantsAreReadFromTheHostSettingsAndRevocationIsSeen() {
        assertTrue(UsageAccessManager(context).isGranted())
        assertTrue(AccessibilitySettingsManager(context).isGranted())
        grantUsage(AppOpsManager.MODE_IGNORED)
        // Only the other reader is left in the list, which counts as revoked.
        enableAccessibility("com.other/.Reader")
        assertFalse(UsageAccessManager(context).isGranted())
        assertFalse(AccessibilitySettingsManager(context).isGranted())
        // MODE_DEFAULT defers to the PACKAGE_USAGE_STATS permission, so the grant reads false
        // until that permission is given.
        grantUsage(AppOpsManager.MODE_DEFAULT)
        assertFalse(UsageAccessManager(context).isGranted())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.PACKAGE_USAGE_STATS)
        assertTrue(UsageAccessManager(context).isGranted())
        // openSettings reports true and starts the usage-access settings screen.
        assertTrue(UsageAccessManager(context).openSettings())
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
    }

    @Test
    fun deviceSessionConfiguresTheBudgetOnlyWithBothGrants() {
        ActiveDeviceSessionStore(context).synchronize(
            DeviceGameSession("s1", "d1", "com.example.game", 10, 600, 600, 100, 10, status = "ACTIVE", replayed = false),
        )
        assertTrue(SoftControlStateRestorer.restore(context))
        assertEquals("com.example.game" to 500_000L, SoftControlRuntime.snapshot().run { targetPackageName to remainingMillis })
        // An empty service list withdraws accessibility, so restore fails and the runtime is left
        // with no target.
        enableAccessibility("")
        assertFalse(SoftControlStateRestorer.restore(context))
        assertNull(SoftControlRuntime.snapshot().targetPackageName)
        // accessibilityConnected = true restores the budget even though the setting no longer
        // lists the service.
        assertTrue(SoftControlStateRestorer.restore(context, accessibilityConnected = true))
    }

    @Test
    fun storedPrototypeSessionIsUsedOnlyWithoutDeviceCredentials() {
        // The expected 299_500 ms is 300 × 1000 less the 500 passed as remainderMillis.
        PrototypeStateRepository(context).save(activePrototypeState(300L, remainderMillis = 500L))
        assertTrue(SoftControlStateRestorer.restore(context))
        assertEquals(299_500L, SoftControlRuntime.snapshot().remainingMillis)
        // Once device credentials exist the stored prototype session is no longer used; with no
        // device session stored, restore fails and clears the target.
        DeviceCredentialStore(context).save(DeviceCredentials("http://127.0.0.1:8080", "d1", "f1", "c1", "token"))
        assertFalse(SoftControlStateRestorer.restore(context))
        assertNull(SoftControlRuntime.snapshot().targetPackageName)
    }
}
