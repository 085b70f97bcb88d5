/*
 * Result of a confirmed parent time grant; the controller always sets synchronized to true.
 */
package ru.fentaro.kids.agent.integration

data class ParentTimeGrantResult(
    val parentName: String,
    val endsAtEpochSeconds: Long,
    val synchronized: Boolean,
)
