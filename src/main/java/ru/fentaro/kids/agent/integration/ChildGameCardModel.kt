/*
 * Immutable game card data pairing an action with its label and enabled flag; sessionLabel and
 * statusMessage default to null.
 */
package ru.fentaro.kids.agent.integration

data class ChildGameCardModel(
    val applicationId: String,
    val title: String,
    val tariffStars: Int,
    val tariffMinutes: Int,
    val sessionLabel: String? = null,
    val statusMessage: String? = null,
    val action: ChildGameAction,
    val actionLabel: String,
    val actionEnabled: Boolean,
)
