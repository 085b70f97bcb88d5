/*
 * Event kinds: RESUMED opens a foreground span, and the others close it.
 */
package ru.fentaro.kids.agent.platform.usage

enum class ApplicationUsageEventType {
    RESUMED,
    PAUSED,
    SCREEN_OFF,
    DEVICE_SHUTDOWN,
}
