/*
 * Asks Firebase for this device's push registration ID and returns null if no Firebase app is
 * initialised or if any step throws. The messaging task is awaited first; the result comes from
 * the installations task.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseDevicePushRegistrationProvider(context: Context) : DevicePushRegistrationProvider {
    private val applicationContext = context.applicationContext

    override fun currentRegistrationId(): String? {
        return runCatching {
            if (FirebaseApp.getApps(applicationContext).isEmpty()) return@runCatching null
            awaitPushTask(FirebaseMessaging.getInstance().register())
            // As the block's last expression, whatever awaitPushTask yields for the installation
            // ID becomes the result; any exception becomes null through getOrNull.
            awaitPushTask(FirebaseInstallations.getInstance().getId())
        }.getOrNull()
    }
}
