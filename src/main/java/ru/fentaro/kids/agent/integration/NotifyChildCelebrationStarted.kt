/*
 * Passes the celebration to whichever start callback the State holds when this is called, not an
 * earlier one.
 */
package ru.fentaro.kids.agent.integration

import androidx.compose.runtime.State

internal suspend fun notifyChildCelebrationStarted(
    celebration: ChildCelebration,
    latestOnStartedState: State<(ChildCelebration) -> Unit>
) {
    latestOnStartedState.value.invoke(celebration)
}
