/*
 * Result of loading prototype state: the state, possibly null, with an optional error message.
 */
package ru.fentaro.kids.agent.persistence

internal data class PrototypeStateLoadResult(
    val state: PrototypePersistentState?,
    val errorMessage: String? = null,
)
