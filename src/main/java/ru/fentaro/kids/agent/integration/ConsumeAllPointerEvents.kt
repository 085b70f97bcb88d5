/*
 * Marks every incoming pointer change as consumed, in an endless loop that only cancellation ends.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
