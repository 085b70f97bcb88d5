/*
 * Reasons ForegroundApplicationAccessPolicy gives when it denies an app the foreground.
 */
package ru.fentaro.kids.domain

enum class ForegroundAccessDenialReason {
    BLOCKED_BY_FAMILY,
    ACTIVE_SESSION_REQUIRED,
    DIGITAL_TIME_SCHEDULE,
    FOCUS_EVENT,
    DEVICE_PAUSE,
}
