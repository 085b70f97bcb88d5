/*
 * Onboarding view of the child's tasks; it starts loading, with no task titles and no pending
 * approval.
 */
package ru.fentaro.kids.agent

internal data class ChildOnboardingTaskState(
        val loading: Boolean = true,
        val availableTaskTitle: String? = null,
        val inProgressTaskTitle: String? = null,
        val hasPendingApproval: Boolean = false,
)
