/*
 * The foreground and background transitions of one package read from the system usage events, or
 * the reason they could not be read.
 */
package ru.fentaro.kids.agent.platform.usage

import ru.fentaro.kids.domain.UsageTransition

data class UsageEventsSnapshot(
    val transitions: List<UsageTransition>,
    val errorMessage: String? = null,
)
