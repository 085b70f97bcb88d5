/*
 * Runs the endless consume loop inside a single pointer event scope until it is cancelled.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.unlimitedGrantedPointerHandler() {
    awaitPointerEventScope {
        consumeAllPointerEvents()
    }
}
