/*
 * Task actions, each paired with the string value sent to the API.
 */
package ru.fentaro.kids.agent.integration

enum class DeviceTaskAction(val apiValue: String) {
    START("start"),
    SUBMIT("submit")
}
