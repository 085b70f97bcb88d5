/*
 * Three distinct kinds of access, as plain enum constants without extra data.
 */
package ru.fentaro.kids.agent.integration

enum class ChildRequiredAccess {
    USAGE_ACCESS,
    ACCESSIBILITY_SOFT_CONTROL,
    NOTIFICATIONS,
}
