/*
 * Tells whether this app holds usage-stats access (the GET_USAGE_STATS app-op the user grants in
 * the system's usage access screen) and opens that screen.
 */
package ru.fentaro.kids.agent.platform.usage

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings

class UsageAccessManager(context: Context) {
    private val appContext = context.applicationContext

    /**
     * MODE_DEFAULT leaves the decision to the PACKAGE_USAGE_STATS permission; a missing service or
     * a failed query counts as not granted.
     */
    fun isGranted(): Boolean = runCatching {
        val appOps = appContext.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), appContext.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), appContext.packageName)
        }
        mode == AppOpsManager.MODE_ALLOWED ||
            mode == AppOpsManager.MODE_DEFAULT &&
            appContext.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
            PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /**
     * Started from the application context, hence NEW_TASK; false when no screen could be opened.
     */
    fun openSettings(): Boolean = runCatching {
        appContext.startActivity(
            Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.isSuccess
}
