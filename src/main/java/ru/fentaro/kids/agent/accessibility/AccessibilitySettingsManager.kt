/*
 * Tells whether the system settings list this app's accessibility service as enabled, and opens
 * the accessibility settings screen where the user turns it on.
 */
package ru.fentaro.kids.agent.accessibility

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

class AccessibilitySettingsManager(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Settings.Secure keeps the enabled services as "package/class" entries joined by ':'; the app
     * has one accessibility service, so an entry of this package is it.
     */
    fun isGranted(): Boolean = runCatching {
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty()
            .split(':')
            .any { entry -> ComponentName.unflattenFromString(entry.trim())?.packageName == appContext.packageName }
    }.getOrDefault(false)

    /**
     * Started from the application context, hence NEW_TASK; false when the screen could not be
     * opened.
     */
    fun openSettings(): Boolean = runCatching {
        appContext.startActivity(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.isSuccess
}
