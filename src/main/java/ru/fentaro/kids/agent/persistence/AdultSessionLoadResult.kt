/*
 * A null session without errorMessage means nothing usable was stored.
 */
package ru.fentaro.kids.agent.persistence

data class AdultSessionLoadResult(
    val session: AdultSessionSnapshot?,
    val errorMessage: String? = null,
)
