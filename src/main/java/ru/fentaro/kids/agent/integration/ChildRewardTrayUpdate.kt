/*
 * Carries the reward-tray items to show and the notification ids to cancel.
 */
package ru.fentaro.kids.agent.integration

internal data class ChildRewardTrayUpdate(
    val visibleItems: List<ChildRewardTrayItem>,
    val notificationIdsToCancel: Set<Int>
)
