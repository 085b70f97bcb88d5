/*
 * Reports whether notifications may be posted and remembers, in private preferences, whether the
 * in-app notice has already asked. Callers check shouldRequestPermission before prompting, call
 * markRequestedFromNotice after asking, and use openSettings as the fallback.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

class NotificationPermissionManager(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun isGranted(): Boolean = notificationPermissionGranted(appContext)

    /**
     * Stays false forever after markRequestedFromNotice, even if the permission is later revoked.
     */
    fun shouldRequestPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !isGranted()
            && !preferences.getBoolean(KEY_REQUESTED_FROM_NOTICE, false)

    fun markRequestedFromNotice() {
        // commit writes synchronously, so the flag is saved before this returns. A failed write
        // throws IllegalStateException rather than being ignored.
        check(preferences.edit().putBoolean(KEY_REQUESTED_FROM_NOTICE, true).commit()) {
            "Не удалось сохранить состояние разрешения уведомлений"
        }
    }

    fun openSettings(): Boolean {
        val appNotifications = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
        val application = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${appContext.packageName}"))
        return openFirstAvailable(appNotifications, application)
    }

    /**
     * any stops at the first intent that starts without throwing, so app details opens only if
     * notification settings fails; false means neither opened. NEW_TASK is needed because this
     * starts from the application context.
     */
    private fun openFirstAvailable(vararg candidates: Intent): Boolean = candidates.any { intent ->
        runCatching { appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
    }

    private companion object {
        const val PREFERENCES = "notification_permission_notice"
        const val KEY_REQUESTED_FROM_NOTICE = "requested_from_notice"
    }
}
