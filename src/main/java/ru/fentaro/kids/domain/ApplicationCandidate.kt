/*
 * Describes an installed application that ApplicationControlPolicy checks for eligibility.
 */
package ru.fentaro.kids.domain

data class ApplicationCandidate(
    val packageName: String,
    val label: String,
    val isLaunchable: Boolean,
    val isEnabled: Boolean,
)
