/*
 * Part of the host stand-in in FirebasePush.kt (not the app's code): FCM's registration answered on
 * this host. It sits in Firebase's package because the registration client it replaces is
 * package-private there.
 */
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallationsApi

/** Registers the phone under its installation id, as Google's push service does, with no network. */
private class StandInRegistrationClient(
    context: Context,
    app: FirebaseApp,
    private val installations: FirebaseInstallationsApi,
    rpc: GmsRpc,
    metadata: Metadata,
) : GmsRegistrationClient(context, app, installations, rpc, metadata) {
    override fun register(): Task<String> = installations.id
}

/** Answers [messaging]'s registrations here; its token store starts empty, as on a new phone. */
internal fun answerRegistrationsHere(messaging: FirebaseMessaging) {
    FirebaseMessaging.clearStoreForTest()
    fun <T> field(name: String): T =
        @Suppress("UNCHECKED_CAST")
        (FirebaseMessaging::class.java.getDeclaredField(name).apply { isAccessible = true }.get(messaging) as T)
    val client = StandInRegistrationClient(field("context"), field("firebaseApp"), field("firebaseInstallationsApi"), field("gmsRpc"), field("metadata"))
    FirebaseMessaging::class.java.getDeclaredField("gmsRegistrationClient").apply { isAccessible = true }.set(messaging, client)
}
