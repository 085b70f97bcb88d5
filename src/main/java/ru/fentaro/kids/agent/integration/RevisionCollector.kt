/*
 * Turns each emitted Unit into an increment of a Compose int state, so observers see a changing
 * revision number.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

private class RevisionCollector(
    private val revision: MutableIntState,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        revision.intValue++
    }
}
