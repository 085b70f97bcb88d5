/*
 * Finds child help requests that became resolved since the previous snapshot, shows a notification
 * for each, and saves per-child state for the next comparison. refresh fetches a snapshot and
 * hands it to observe, which reads and rewrites that state under one lock.
 */
package ru.fentaro.kids.agent.integration

import android.content.Context
import ru.fentaro.kids.agent.persistence.ChildRequestResolutionStore

class ChildRequestNotificationCoordinator(
    context: Context,
    private val api: DeviceApiClient = DeviceApiClient(),
) {
    private val appContext = context.applicationContext
    private val store = ChildRequestResolutionStore(appContext)
    private val publisher = ChildRequestNotificationPublisher(appContext)

    fun observe(childId: String, requests: List<DeviceChildAssistanceRequest>): List<DeviceChildAssistanceRequest> =
        synchronized(lock) {
            val seenResolved = store.seenResolvedRequestIds(childId)
            val resolved = detectResolvedChildRequests(
                store.trackedOpenRequestIds(childId),
                seenResolved,
                requests,
            )
            resolved.forEach(publisher::show)
            val openIds = requests.filter { it.status == "OPEN" }.mapTo(linkedSetOf()) { it.id }
            // Seen resolved ids only accumulate here, so a resolved request stays recorded even
            // after it leaves later snapshots.
            val nextSeen = seenResolved + requests
                .filter { it.status == "FULFILLED" || it.status == "DECLINED" }
                .map { it.id }
            store.replaceState(childId, openIds, nextSeen)
            resolved
        }

    fun refresh(credentials: DeviceCredentials) {
        val snapshot = api.readChildRequests(credentials)
        observe(credentials.childId, snapshot.requests)
    }

    private companion object {
        /**
         * Because the lock lives in the companion, every coordinator instance shares it, so two of
         * them cannot interleave reading and replacing the stored state.
         */
        val lock = Any()
    }
}
