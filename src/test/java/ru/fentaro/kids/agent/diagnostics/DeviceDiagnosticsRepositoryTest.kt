/*
 * DeviceDiagnosticsRepository over the host's power, activity and usage-stats services: the
 * background assessment it makes, the report it copies and the settings screen it opens first.
 */
package ru.fentaro.kids.agent.diagnostics

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.ClipboardManager
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fentaro.kids.domain.AppStandbyBucket
import ru.fentaro.kids.domain.BackgroundRisk

@RunWith(RobolectricTestRunner::class)
class DeviceDiagnosticsRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun assessesTheHostBackgroundStateAndCopiesItsReport() {
        // Power saving, background restriction and the RESTRICTED bucket are set here; battery
        // optimisation is left on as it is by default, which is why BATTERY_OPTIMIZED is expected
        // too.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        shadowOf(context.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        shadowOf(context.getSystemService(UsageStatsManager::class.java))
            .setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RESTRICTED)
        // A boot at epoch 0 is why the report's boot line reads 1970-01-01T00:00:00Z.
        RuntimeDiagnosticsStore(context).recordBootCompleted(nowMillis = 0L)
        val repository = DeviceDiagnosticsRepository(context)

        val snapshot = repository.load()
        assertEquals(AppStandbyBucket.RESTRICTED, snapshot.standbyBucket)
        assertEquals(
            setOf(BackgroundRisk.BATTERY_OPTIMIZED, BackgroundRisk.POWER_SAVE_MODE, BackgroundRisk.BACKGROUND_RESTRICTED, BackgroundRisk.STANDBY_RESTRICTED),
            snapshot.assessment.risks,
        )
        // copyReport puts the snapshot's asReport text as the clipboard's first item.
        assertTrue(repository.copyReport(snapshot))
        val report = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(snapshot.asReport(), report)
        // With no accessibility connection, event or soft limit recorded, the report ends with
        // these three lines reading нет.
        assertEquals(
            listOf("BOOT_COMPLETED: 1970-01-01T00:00:00Z", "Accessibility connected: нет", "Accessibility event: нет", "Soft limit: нет"),
            report.lines().takeLast(4),
        )

        // Each earlier signal is cleared and the bucket moves to RARE, so STANDBY_RARE is the only
        // risk left.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        shadowOf(context.getSystemService(UsageStatsManager::class.java))
            .setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE)
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(false)
        shadowOf(context.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(false)
        assertEquals(setOf(BackgroundRisk.STANDBY_RARE), repository.load().assessment.risks)
    }

    @Test
    fun batterySettingsOpenTheOptimisationListFirst() {
        // The first screen started must be the battery-optimisation list.
        assertTrue(DeviceDiagnosticsRepository(context).openBatterySettings())
        assertEquals(
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action,
        )
    }
}
