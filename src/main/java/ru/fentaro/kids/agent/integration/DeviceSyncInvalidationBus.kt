/*
 * Broadcasts sets of resource names to current collectors with no replay. publish never suspends,
 * and a full one-slot buffer drops the oldest pending set.
 */
package ru.fentaro.kids.agent.integration

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

internal object DeviceSyncInvalidationBus {
    val events = MutableSharedFlow<Set<String>>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun publish(resources: Set<String>) {
        events.tryEmit(resources)
    }
}
