/*
 * Three audience groups for child onboarding: younger, standard and teen.
 */
package ru.fentaro.kids.agent

internal enum class ChildOnboardingAudience { YOUNGER, STANDARD, TEEN }
