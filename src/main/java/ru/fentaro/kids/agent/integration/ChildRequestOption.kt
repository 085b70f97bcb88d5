/*
 * Plain value holder for one request option and whether it is enabled.
 */
package ru.fentaro.kids.agent.integration

data class ChildRequestOption(
    val kind: String,
    val emoji: String,
    val title: String,
    val enabled: Boolean,
)
