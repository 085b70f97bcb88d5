/*
 * Holds at most one pending parent destination. A newer offer replaces an unconsumed one, and
 * consume hands it out once, clearing it atomically.
 */
package ru.fentaro.kids.agent.integration

import java.util.concurrent.atomic.AtomicReference

object ParentNotificationLaunchRelay {
    private val pendingDestination = AtomicReference<String?>(null)

    fun offer(destination: String) {
        pendingDestination.set(destination)
    }

    fun consume(): String? = pendingDestination.getAndSet(null)
}
