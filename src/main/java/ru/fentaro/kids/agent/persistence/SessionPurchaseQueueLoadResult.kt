/*
 * Pairs loaded queued session purchases with an optional load error message.
 */
package ru.fentaro.kids.agent.persistence

import ru.fentaro.kids.agent.integration.QueuedSessionPurchase

internal data class SessionPurchaseQueueLoadResult(
    val purchases: List<QueuedSessionPurchase>,
    val errorMessage: String? = null,
)
