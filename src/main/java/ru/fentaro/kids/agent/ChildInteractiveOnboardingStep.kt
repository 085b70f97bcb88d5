/*
 * Lists the child interactive onboarding steps in declared order, from opening tasks to FINISHED.
 */
package ru.fentaro.kids.agent

internal enum class ChildInteractiveOnboardingStep {
    OPEN_TASKS,
    START_TASK,
    SUBMIT_TASK,
    FINISHED,
}
