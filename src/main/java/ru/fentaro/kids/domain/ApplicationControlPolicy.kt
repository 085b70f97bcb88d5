/*
 * Decides whether an application candidate can be controlled, returning either a controllable
 * result or exactly one exclusion reason.
 */
package ru.fentaro.kids.domain

class ApplicationControlPolicy(
    private val ownPackageName: String,
    private val protectedPackages: Set<String>,
) {
    /**
     * Checks run in order and the first match wins, so the app's own package is reported as SELF
     * even when it is also disabled or protected.
     */
    fun evaluate(candidate: ApplicationCandidate): ApplicationEligibility =
        when {
            candidate.packageName == ownPackageName -> excluded(ApplicationExclusionReason.SELF)
            !candidate.isLaunchable -> excluded(ApplicationExclusionReason.NOT_LAUNCHABLE)
            !candidate.isEnabled -> excluded(ApplicationExclusionReason.DISABLED)
            candidate.packageName in protectedPackages -> excluded(ApplicationExclusionReason.PROTECTED_SYSTEM)
            else -> ApplicationEligibility(controllable = true)
        }

    private fun excluded(reason: ApplicationExclusionReason): ApplicationEligibility =
        ApplicationEligibility(
            controllable = false,
            exclusionReason = reason,
        )
}
