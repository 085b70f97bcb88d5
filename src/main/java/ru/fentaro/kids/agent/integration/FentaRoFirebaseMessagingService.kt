/*
 * Handles incoming push messages and push registration for this device. A message is first tried
 * as an adult notification, which is shown and acknowledged only when the stored push receipt has
 * the same subscription id and an adult session exists for that receipt's server. Any other
 * message must be of type SYNC_INVALIDATION. Its resource list is published on the invalidation
 * bus, and each listed area starts its own refresh. All network and refresh work runs on
 * short-lived named threads that each load device credentials themselves and swallow failures.
 */
package ru.fentaro.kids.agent.integration

import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread
import ru.fentaro.kids.agent.BuildConfig
import ru.fentaro.kids.agent.persistence.AdultPushReceiptStore
import ru.fentaro.kids.agent.persistence.AdultSessionStore
import ru.fentaro.kids.agent.persistence.DeviceCredentialStore

class FentaRoFirebaseMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) = registerInstallation(installationId)

    override fun onMessageReceived(message: RemoteMessage) {
        // A message recognised as adult never falls through to invalidation handling. The return
        // below runs even when the receipt or session check fails, so such a message is then
        // dropped.
        adultRemoteNotification(message.data)?.let { notification ->
            val receipt = AdultPushReceiptStore(applicationContext).load()
                ?.takeIf { it.subscriptionId == notification.subscriptionId }
            if (receipt != null && AdultSessionStore(applicationContext).load(receipt.serverUrl).session != null) {
                AdultNotificationPublisher(applicationContext).show(notification)
                // The acknowledgement is sent only after the notification is shown, using the
                // receipt token stored with the matching subscription.
                acknowledgeAdultNotification(notification.deliveryId, receipt.serverUrl, receipt.receiptToken)
            }
            return
        }
        if (message.data["type"] != "SYNC_INVALIDATION") return
        val resources = parseSyncInvalidationResources(message.data["resources"])
        // Bus subscribers hear every listed resource, including ones that have no refresh branch
        // below.
        DeviceSyncInvalidationBus.publish(resources)
        if ("tasks" in resources) {
            thread(name = "fentaro-fcm-task-notifications") {
                val credentials = DeviceCredentialStore(applicationContext).load().credentials ?: return@thread
                runCatching {
                    ChildTaskNotificationCoordinator(applicationContext).refresh(credentials)
                }
            }
        }
        if ("wallet" in resources) {
            thread(name = "fentaro-fcm-star-notifications") {
                val credentials = DeviceCredentialStore(applicationContext).load().credentials ?: return@thread
                runCatching {
                    ChildStarNotificationCoordinator(applicationContext).refresh(credentials)
                }
            }
        }
        if ("requests" in resources) {
            thread(name = "fentaro-fcm-child-request-notifications") {
                val credentials = DeviceCredentialStore(applicationContext).load().credentials ?: return@thread
                runCatching {
                    ChildRequestNotificationCoordinator(applicationContext).refresh(credentials)
                }
            }
        }
        // Either resource starts a single policy synchronisation, so a message listing both starts
        // only one thread.
        if ("policies" in resources || "calendar" in resources) {
            thread(name = "fentaro-fcm-policy-sync") {
                val credentials = DeviceCredentialStore(applicationContext).load().credentials ?: return@thread
                runCatching {
                    DeviceApplicationPolicySynchronizer(applicationContext).synchronize(credentials, false)
                }
            }
        }
    }

    private fun acknowledgeAdultNotification(deliveryId: String, serverUrl: String, receiptToken: String) {
        thread(name = "fentaro-adult-push-receipt") {
            runCatching {
                DeviceApiClient().acknowledgeAdultPushDelivery(serverUrl, deliveryId, receiptToken)
            }
        }
    }

    private fun registerInstallation(installationId: String) {
        thread(name = "fentaro-fcm-token-registration") {
            // Registration is skipped when the device has no credentials yet, and nothing here
            // retries it.
            val credentials = DeviceCredentialStore(applicationContext).load().credentials ?: return@thread
            runCatching {
                DeviceApiClient().registerPushSubscription(
                    credentials,
                    installationId,
                    BuildConfig.VERSION_NAME,
                    Build.VERSION.RELEASE,
                )
            }
        }
    }
}
