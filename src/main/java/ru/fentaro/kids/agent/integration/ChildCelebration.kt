/*
 * Models the celebration events shown to a child, each with a string key that identifies it when
 * tracking which celebrations have started.
 */
package ru.fentaro.kids.agent.integration

sealed interface ChildCelebration {
    /**
     * Each subtype prefixes its source id with its own tag, so equal ids from different kinds
     * never collide.
     */
    val key: String

    data class UnlimitedGranted(
        val overrideId: String,
        val parentName: String,
        val endsAtEpochSeconds: Long,
    ) : ChildCelebration {
        override val key: String = "unlimited:$overrideId"
    }

    data class TaskAssigned(
        val taskId: String,
        val title: String,
        val rewardStars: Int,
    ) : ChildCelebration {
        override val key: String = "task:$taskId"
    }

    data class StarsAdded(
        val sourceId: String,
        val amount: Int,
        val reason: String,
    ) : ChildCelebration {
        override val key: String = "stars:$sourceId"
    }
}
