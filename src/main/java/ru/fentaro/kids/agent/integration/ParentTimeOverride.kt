/*
 * Describes one parent time override, bounded by start and end epoch seconds.
 */
package ru.fentaro.kids.agent.integration

data class ParentTimeOverride(
    val id: String,
    val childId: String,
    val memberId: String,
    val parentName: String,
    val source: String,
    val startsAtEpochSeconds: Long,
    val endsAtEpochSeconds: Long,
)
