/*
 * One reward entry as shown in the tray and stored in its JSON list.
 */
package ru.fentaro.kids.agent.integration

internal data class ChildRewardTrayItem(
    val notificationId: Int,
    val title: String,
    val body: String,
    val postedAtEpochMillis: Long,
)
