/*
 * Onboarding counts as done only once version 2 or higher is stored, so 0 and 1 show it.
 */
package ru.fentaro.kids.agent

internal object ChildOnboardingPolicy {
    fun shouldShow(completedVersion: Int): Boolean {
        return completedVersion < CHILD_ONBOARDING_VERSION
    }
}
