/*
 * Gathers a snapshot of how the OS treats this app in the background and offers ways to share it
 * or open the matching system screens. load reads the standby bucket, battery-optimisation
 * exemption, power-save mode and background restriction. It passes them to
 * BackgroundDiagnosticsPolicy for a risk assessment, then adds build data and the lifecycle
 * timestamps from RuntimeDiagnosticsStore. copyReport puts the asReport text on the clipboard, and
 * the open* methods try intents in order until one starts. Every platform query is wrapped so that
 * a failure yields a default value instead of an exception.
 */
package ru.fentaro.kids.agent.diagnostics

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import ru.fentaro.kids.domain.AppStandbyBucket
import ru.fentaro.kids.domain.BackgroundDiagnosticsInput
import ru.fentaro.kids.domain.BackgroundDiagnosticsPolicy

class DeviceDiagnosticsRepository(context: Context) {
    /**
     * This is the application context rather than the caller's, which is why every intent started
     * below gets FLAG_ACTIVITY_NEW_TASK.
     */
    private val appContext = context.applicationContext
    private val runtimeStore = RuntimeDiagnosticsStore(appContext)

    fun load(): DeviceDiagnosticsSnapshot {
        val powerManager = appContext.getSystemService(PowerManager::class.java)
        val activityManager = appContext.getSystemService(ActivityManager::class.java)
        val usageStatsManager = appContext.getSystemService(UsageStatsManager::class.java)

        // A missing service, a thrown exception or a bucket value not listed in toStandbyBucket
        // all become UNKNOWN.
        val standbyBucket = runCatching { usageStatsManager?.appStandbyBucket }
            .getOrNull()
            .toStandbyBucket()
        // Each of these flags defaults to false when the service is missing or the call throws, so
        // a value that cannot be read looks like no restriction.
        val ignoringBatteryOptimizations = runCatching {
            powerManager?.isIgnoringBatteryOptimizations(appContext.packageName) ?: false
        }.getOrDefault(false)
        val powerSaveMode = runCatching { powerManager?.isPowerSaveMode ?: false }
            .getOrDefault(false)
        val backgroundRestricted = runCatching { activityManager?.isBackgroundRestricted ?: false }
            .getOrDefault(false)
        val assessment = BackgroundDiagnosticsPolicy.assess(
            BackgroundDiagnosticsInput(
                ignoringBatteryOptimizations = ignoringBatteryOptimizations,
                powerSaveMode = powerSaveMode,
                backgroundRestricted = backgroundRestricted,
                standbyBucket = standbyBucket,
            ),
        )

        return DeviceDiagnosticsSnapshot(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            firmware = Build.DISPLAY,
            androidRelease = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            securityPatch = Build.VERSION.SECURITY_PATCH.ifBlank { "не указан" },
            powerSaveMode = powerSaveMode,
            ignoringBatteryOptimizations = ignoringBatteryOptimizations,
            backgroundRestricted = backgroundRestricted,
            standbyBucket = standbyBucket,
            oemFamily = BackgroundDiagnosticsPolicy.classifyManufacturer(Build.MANUFACTURER),
            assessment = assessment,
            lifecycle = runtimeStore.load(),
            capturedAtEpochMillis = System.currentTimeMillis(),
        )
    }

    /**
     * Returns false when there is no clipboard service or setPrimaryClip throws.
     */
    fun copyReport(snapshot: DeviceDiagnosticsSnapshot): Boolean {
        val clipboard = appContext.getSystemService(ClipboardManager::class.java)
            ?: return false
        return runCatching {
            clipboard.setPrimaryClip(
                ClipData.newPlainText(REPORT_LABEL, snapshot.asReport()),
            )
        }.isSuccess
    }

    /**
     * The screens are tried in this order: the battery-optimisation list, the battery saver
     * settings, then this app's details screen.
     */
    fun openBatterySettings(): Boolean = openFirstAvailable(
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS),
        appDetailsIntent(),
    )

    fun openAppDetails(): Boolean = openFirstAvailable(appDetailsIntent())

    /**
     * any stops at the first intent whose start does not throw, and false means none of the
     * candidates could be opened.
     */
    private fun openFirstAvailable(vararg candidates: Intent): Boolean = candidates.any { intent ->
        runCatching {
            appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
    }

    private fun appDetailsIntent(): Intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${appContext.packageName}"),
    )

    private fun Int?.toStandbyBucket(): AppStandbyBucket = when (this) {
        UsageStatsManager.STANDBY_BUCKET_ACTIVE -> AppStandbyBucket.ACTIVE
        UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> AppStandbyBucket.WORKING_SET
        UsageStatsManager.STANDBY_BUCKET_FREQUENT -> AppStandbyBucket.FREQUENT
        UsageStatsManager.STANDBY_BUCKET_RARE -> AppStandbyBucket.RARE
        else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && this == UsageStatsManager.STANDBY_BUCKET_RESTRICTED) {
            AppStandbyBucket.RESTRICTED
        } else {
            AppStandbyBucket.UNKNOWN
        }
    }

    private companion object {
        const val REPORT_LABEL = "ВремяДел — диагностика"
    }
}
