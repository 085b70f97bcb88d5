/*
 * Result of an access check; denialReason stays null when access is allowed.
 */
package ru.fentaro.kids.domain

data class ForegroundAccessDecision(
    val allowed: Boolean,
    val denialReason: ForegroundAccessDenialReason? = null,
)
