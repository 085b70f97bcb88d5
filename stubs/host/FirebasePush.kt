/*
 * Host stand-in (not the app's code): Firebase and Google's push service (FCM) as a device gives
 * them. install() starts the FirebaseApp from the app's own google_* resources through the
 * manifest's FirebaseInitProvider, as a device does at process start (Robolectric runs no
 * provider), and answers FCM's registration here, since Google's push service can't be reached:
 * FirebaseMessaging.register() completes with the phone's installation id, and FirebaseMessaging
 * hands it to the app's messaging service (onRegistered) as it does once FCM has registered the
 * phone. Android starts that service for the bound intent; Robolectric does when its
 * robolectric.bindRealServices switch is on. The tests and the start install it on each fresh host.
 */
package stubs.host

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.answerRegistrationsHere
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric

object FirebasePush {
    fun install(context: Context) {
        // Firebase keeps its apps and its service connection for the process: a fresh host starts anew.
        FirebaseApp.clearInstancesForTest()
        FcmBroadcastProcessor.reset()
        System.setProperty("robolectric.bindRealServices", "true")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${context.packageName}.firebaseinitprovider")
        answerRegistrationsHere(FirebaseMessaging.getInstance())
    }
}
