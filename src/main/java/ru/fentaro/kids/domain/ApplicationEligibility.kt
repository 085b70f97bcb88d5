/*
 * ApplicationControlPolicy sets exclusionReason only when controllable is false.
 */
package ru.fentaro.kids.domain

data class ApplicationEligibility(
    val controllable: Boolean,
    val exclusionReason: ApplicationExclusionReason? = null,
)
