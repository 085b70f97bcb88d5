/*
 * Why a candidate cannot be controlled; the policy reports only one reason.
 */
package ru.fentaro.kids.domain

enum class ApplicationExclusionReason {
    SELF,
    NOT_LAUNCHABLE,
    DISABLED,
    PROTECTED_SYSTEM,
}
